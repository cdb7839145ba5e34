/*
 * Exposes the issue held by a board cell property as a sub-resource that can be read, updated or
 * replaced with a draft. Updates and replacements copy the incoming fields onto a draft, flush,
 * and then attach the draft to the cell through putIssueToCell, which DraftUpdateResource also
 * calls.
 */
package jetbrains.youtrack.agile.sprint.cell

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.core.legacy.flush

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

import mu.KLogging

object DraftIssueResourceFactory : KLogging(), ReadOnlyResourceFactory<BoardCell, Issue> {

    override fun getSubResourceForEntity(parent: BoardCell, property: KProperty1<BoardCell, Issue?>, filter: ((BoardCell, Any) -> Boolean)?): Any? {
        // Read once here, so the returned object keeps this value even after doApply has created
        // and attached a draft.
        val value = property.get(parent)

        return object : EntityGetter<Issue>, EntityUpdater<Issue>, EntityReplacer<Issue> {

            override fun doGet() = value

            override val baseType: KClass<out Issue>
                get() = Issue::class

            override fun doApply(entity: Issue): Issue {
                // Input that supplies an id is rejected; only field data is copied onto a draft.
                if (entity.provides(Issue::id)) {
                    throw UnsupportedOperationException()
                }

                // Reuses the cell's current issue when there is one, otherwise creates a new draft
                // from the cell.
                val draft = value ?: parent.createDraftIssue()
                draft.updateFrom(entity)
                flush()

                putIssueToCell(parent, draft)

                return draft
            }

            override fun assertReplaceAccess() {
                // Only an existing issue is checked, so with no current value replacing is never
                // forbidden here.
                if (value != null && !value.canAccess()) {
                    throw ForbiddenException()
                }
            }

            override fun doSet(value: Issue?): Issue? {
                // A null replacement returns null and leaves the cell unchanged.
                if (value == null) {
                    return null
                }

                // Unlike doApply, always creates a new draft instead of reusing the current value.
                val draft = parent.createDraftIssue()

                draft.updateFrom(value)
                flush()

                putIssueToCell(parent, draft)

                return draft
            }
        }
    }

    fun putIssueToCell(cell: BoardCell, draft: Issue) {
        // Any Throwable from adding or flushing is swallowed and logged only at trace level, so
        // callers still return the draft even if it never reached the cell.
        try {
            cell.boardCellIssues.add(draft)
            flush()
        } catch (ignore: Throwable) {
            logger.trace { "Can't put draft to cell" }
        }

    }
}
