/*
 * Builds the search query for a sprint's unresolved issues, narrowed by the board's explicit query
 * when one is set, and runs it through getReportedIssues.
 */
@file:JvmName("SprintIssuesServiceKt")

package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.smartui.parser.search.LiteralUtils
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

internal fun Sprint.unresolvedIssues(): XdQuery<XdIssue> {
    val explicitQuery = this.agile?.sprintsSettings?.explicitQuery
    val boardQuery =
        if (explicitQuery != null) {
            " ${LiteralUtils.getAnd()} ${LiteralUtils.getInParentheses(explicitQuery)}"
        } else {
            ""
        }

    // With an explicit query Q, the result is "#" plus the localized unresolved state, the AND
    // literal and Q in parentheses. Without Q, only the "#" tag part remains.
    val query = "#" + localizer.localizedMsgInServerLocale("youtrack.states.unresolved") + boardQuery
    return this.xdEntity.getReportedIssues(query, true)
}
