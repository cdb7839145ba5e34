/*
 * Removes an issue from every sprint of the board behind its BoardSprintField. Its label is a
 * localized message that embeds the board name.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.util.asIterable

import kotlinx.dnq.toXd
import org.apache.commons.lang3.StringEscapeUtils.escapeHtml4

class RemoveAllBoardSprintsCommandExecutor(override val field : BoardSprintField) : ICommandExecutor {
    override fun getDebugDescription() = "remove issue from all sprints"

    /**
     * The board name is HTML-escaped before it is inserted, so markup in a name is shown as text.
     */
    override fun getPresentation() = localizer.localizedMsgInServerLocale("RemoveAllBoardSprintsCommandExecutor.Remove_issue_from_board_{0}", escapeHtml4(field.agile.name))

    override fun execute(issue: Entity) {
        val logic = field.agile.sprintLogic
        // Each sprint of the board is passed in turn to the board's sprint logic with the issue's
        // typed wrapper.
        for (sprint in field.agile.sprints.asIterable()) {
            logic.tryRemoveIssue(sprint, issue.toXd())
        }
    }

    override fun getField(): IField {
        return field
    }

    override fun isTailCommand(): Boolean {
        return false
    }
}
