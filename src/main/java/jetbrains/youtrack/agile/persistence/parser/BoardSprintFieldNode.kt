/*
 * Query-language node for a board's sprint field that ties suggestions, reading and writing to the
 * board being readable.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.ReadableFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.WriteableFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.toXd

open class BoardSprintFieldNode(field: BoardSprintField, alias: FieldAlias, matchingStart: Int) : BaseFieldNode(field, alias, matchingStart), WriteableFieldNode, ReadableFieldNode {
    /**
     * The cast holds because the constructor passes a BoardSprintField to the base.
     */
    override val field: BoardSprintField
        get() = super.field as BoardSprintField

    override fun getSuggestionDescription(): String {
        return localizer.localizedMsgInServerLocale("BoardSprintFieldNode.by_sprints_of_board_{0}", field.agile.name)
    }

    /**
     * Returns null, offering no completion, when the board is unreadable; otherwise defers to the
     * base suggestion.
     */
    override fun getSuggestion(matching: String?, completionStart: Int, completionEnd: Int, description: String?): Suggestion? {
        if (!field.agile.isAccessible(Operation.READ)) return null
        return super.getSuggestion(matching, completionStart, completionEnd, description)
    }

    /**
     * A null or empty project context passes; otherwise at least one context project must be among
     * the board's projects.
     */
    override fun isReadAccessibleInProjects(contextProjects: Iterable<Entity>?): Boolean {
        with(field.agile) {
            if (!isAccessible(Operation.READ)) return false
            return contextProjects == null || contextProjects.isEmpty() || !contextProjects.intersect(projects.entityIterable).isEmpty()
        }
    }

    /**
     * Writing also needs a valid board status, every selected project on the board and
     * sprint-change permission for each selected issue; short-circuiting leaves the per-issue
     * check last.
     */
    override fun isWriteAccessibleInProjects(context: IContext): Boolean {
        with(field.agile) {
            return isAccessible(Operation.READ) &&
                    status.isValid &&
                    projects.entityIterable.toSet().containsAll(context.selectedProjects.toList()) &&
                    context.allSelectedIssues { canChangeIssueSprint(it.toXd()) }
        }
    }

}
