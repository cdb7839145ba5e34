/*
 * Base for query fields that select issues by sprint. It exposes one alias built from the
 * presentation, a fixed ordinal and the sprint tree key, and it turns a SprintFieldValue into the
 * issue query of that sprint's board.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

abstract class BaseSprintField(private val _presentation: String, mask: Int = ALIAS_MASK) : BaseField() {

    /**
     * A single alias at index 0 that uses the given mask, which is presentation-only by default.
     */
    protected val _aliases: Iterable<FieldAlias> = listOf(FieldAlias(0, _presentation, mask))

    override fun getAliases() = _aliases

    override fun getPresentation() = _presentation

    override fun getOrdinal(): Int = BOARD_SPRINT_FIELD_ORDINAL

    override fun getTreeKeys(): Iterable<String> = listOf(SprintPrefixTreeCreator.SPRINT)

    override fun filter(value: IFieldValue<*>, context: IContext, me: Entity?): Iterable<Entity>? {
        // Any other value type yields null.
        if (value !is SprintFieldValue) return null
        return filter(value.fieldValue as XdSprint, context)?.entityIterable
    }

    protected fun filter(sprint: XdSprint?, context: IContext): XdQuery<XdIssue>? {
        // A null or removed sprint, an invalid board, or a board already on the enclosing stack
        // all yield null.
        if (sprint != null && !sprint.isRemoved) {
            val agile = sprint.agile
            if (agile.status.isValid && !context.isEncloseByIssueFolder(agile.entity)) {
                // The board stays pushed while its sprint logic runs, so a nested filter for the
                // same board sees it enclosed and returns null instead of re-entering.
                context.pushEnclosingIssueFolder(agile.entity)
                return agile.sprintLogic.getIssues(sprint, context).also {
                    // Popped in also, after getIssues has returned its query.
                    context.popEnclosingIssueFolder(agile.entity)
                }
            }
        }
        return null
    }

    companion object {

        protected val ALIAS_MASK = AliasFlag.toMask(AliasFlag.PRESENTATION)

        protected val BOARD_SPRINT_FIELD_ORDINAL = 3000
    }
}
