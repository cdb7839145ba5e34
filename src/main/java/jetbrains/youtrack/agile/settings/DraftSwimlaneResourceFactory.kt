/*
 * Serves the draft issue referenced by a property of an entity as a sub-resource that can be read,
 * set or updated in place. Writes get a draft from the subclass's createDraftSwimlane when needed,
 * copy the incoming fields into it, flush, then run the postProcess hook.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.core.legacy.flush

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

abstract class DraftSwimlaneResourceFactory<T : Entity>
    : ReadOnlyResourceFactory<T, Issue> {

    override fun getSubResourceForEntity(parent: T,
                                         property: KProperty1<T, Issue?>,
                                         filter: ((entity: T, value: Any) -> Boolean)?): Any? {
        // The draft is read once here, so doGet, doApply and assertReplaceAccess all see the value
        // from when this resource was built.
        val draft = property.get(parent)
        return object : EntityGetter<Issue>, EntityUpdater<Issue>, EntityReplacer<Issue> {
            override val baseType: KClass<out Issue>
                get() = Issue::class

            override fun doGet(): Issue? = draft

            override fun doSet(value: Issue?): Issue? {
                if (value == null) {
                    return value
                }

                // Any non-null value always gets a fresh draft rather than reusing the existing
                // one.
                val newDraft = parent.createDraftSwimlane()
                newDraft.updateFrom(value)
                flush()
                parent.postProcess(newDraft)
                return newDraft
            }

            override fun doApply(entity: Issue): Issue {
                // an incoming entity carrying an id is not accepted as draft content
                if (entity.provides(Issue::id)) {
                    throw UnsupportedOperationException()
                }

                val actualDraft = draft ?: parent.createDraftSwimlane()
                actualDraft.updateFrom(entity)
                // Flush runs before postProcess, so the hook receives a draft whose update has
                // already been flushed.
                flush()
                parent.postProcess(actualDraft)
                return actualDraft
            }

            override fun assertReplaceAccess() {
                // With no draft yet there is nothing to check, so replacement goes ahead.
                if (draft != null && !draft.canAccess()) {
                    throw ForbiddenException()
                }
            }
        }
    }

    open fun T.postProcess(draft: Issue) {
    }

    abstract fun T.createDraftSwimlane(): Issue
}
