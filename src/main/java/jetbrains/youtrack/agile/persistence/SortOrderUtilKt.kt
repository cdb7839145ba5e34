/*
 * Keeps the sprint's reported issues that the column's filter accepts, with no permission check
 * applied.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

fun getUnsecuredSortedByIdIssues(sprint: XdSprint, column: XdAgileColumn): XdQuery<XdIssue> =
        column.filterIssues(sprint.getReportedIssues())
