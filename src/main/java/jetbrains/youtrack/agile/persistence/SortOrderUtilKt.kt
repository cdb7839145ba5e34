package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

fun XdSprint.getUnsecuredSortedByIdIssues(column: XdAgileColumn): XdQuery<XdIssue> =
        column.filterIssues(getReportedIssues())
