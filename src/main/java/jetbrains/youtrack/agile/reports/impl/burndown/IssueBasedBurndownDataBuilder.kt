/*
 * Feeds each report issue that is unresolved or resolved at or after the period start to a
 * subclass burndown hook, updating the monitor's percentage after each one.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.ReportCalculationMonitor
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ge
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

abstract class IssueBasedBurndownDataBuilder(report: XdBurndownReport,
                                             period: DatePeriod,
                                             now: Long)
    : EstimationBurndownDataBuilder(report, period, now) {

    /**
     * Subclass hook, invoked once per selected issue.
     */
    protected abstract fun burndown(issue: XdIssue)

    override protected fun calculateRealBurndown(monitor: ReportCalculationMonitor) {
        // issues still unresolved or resolved since the start of the period
        report.issues.query(
                (XdIssue::resolved eq null) or (XdIssue::resolved ge from)
        ).toList().let {
            issuesResult ->
            val size = issuesResult.size
            issuesResult.forEachIndexed {
                index, issue ->
                burndown(issue)
                // Integer percent done: issue 3 of 8 gives 37 and the last gives 100; an empty
                // list skips the loop, so a zero size is never divided by.
                monitor.progress = (index + 1) * 100 / size
            }
        }
    }
}
