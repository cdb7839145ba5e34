package jetbrains.youtrack.agile.reports

import jetbrains.charisma.smartui.parser.search.LiteralUtils
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.containsIssue
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.agile.reports.impl.burndown.XdSprintBasedBurndownReport
import jetbrains.youtrack.agile.reports.impl.cumulative.XdSprintBasedCumulativeFlowReport
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * Uses the cumulative flow report when the board turns burndown off, otherwise the burndown
 * report; null if none is bound to this sprint.
 */
fun findSprintReport(sprint: XdSprint): XdReport<out Any?>? = if (sprint.agile.reportSettings.doNotUseBurndown) {
    XdSprintBasedCumulativeFlowReport.query(XdSprintBasedCumulativeFlowReport::sprint eq sprint).firstOrNull()
} else {
    XdSprintBasedBurndownReport.query(XdSprintBasedBurndownReport::sprint eq sprint).firstOrNull()
}

fun getSprintBasedQuery(sprint: XdSprint, subQuery: String?): String {
    // With sprints disabled, issues are matched by board membership instead of by sprint.
    val sprintQuery = if (sprint.agile.disableSprints) {
        AgileQueryBuilder().appendHasBoard(sprint.agile.name, true).toQuery()
    } else {
        AgileQueryBuilder().appendSprint(sprint).toQuery()
    }
    return when {
        // The subquery is parenthesized so its own operators cannot bind to the sprint condition.
        subQuery.isNullOrEmpty() -> sprintQuery
        else -> sprintQuery + " " + LiteralUtils.getAnd() + " " + LiteralUtils.getInParentheses(subQuery)
    }
}

/**
 * Filter [issues] found in a sprint: if the board of [sprint] hides subtasks of cards,
 * this method filters out subtasks whose parent is in the sprint and is not a swimlane.
 */
fun filterCardSubtasks(issues: XdQuery<out XdIssue>, sprint: XdSprint): XdQuery<XdIssue> {
    val agile = sprint.agile

    return if (!agile.hideSubtasksOfCards) {
        issues
    } else {
        // Evaluates the query in memory and rebuilds a query from the kept issues; a subtask stays
        // if its parent is outside the sprint or is a swimlane.
        issues.asIterable().filter { issue: XdIssue ->
            // if the parent of an issue is in the sprint and is not a swimlane
            // then don't include the issue
            val parent = issue.parent
            val ignored = parent != null && sprint containsIssue parent && !(agile.swimlaneSettingsLogic.isSwimlane(parent))
            !ignored
        }.map { it.entity }.asQuery(XdIssue)
    }
}
