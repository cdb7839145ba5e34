/*
 * Builds the real burndown from the history of the issue resolved field. Issues that are open or
 * resolved since the period start get an estimate, and the open ones seed the sprint total. Each
 * resolved-field event in the period, real or imported, then moves that total and its day's
 * progress by the issue's estimate.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.DebugInfoMethods
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.ReportCalculationMonitor
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ge
import kotlinx.dnq.query.lt
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import mu.KLoggable
import mu.KLogger

class ResolveEventBasedBurndownDataBuilder(report : XdBurndownReport,
                                           period: DatePeriod,
                                           now: Long)
    : EstimationBurndownDataBuilder(report, period, now) {

    companion object : KLoggable {
        override val logger: KLogger = logger()
    }

    override protected fun calculateRealBurndown(monitor: ReportCalculationMonitor) {
        val estimations = hashMapOf<XdIssue, Float>()
        // Null means no event has been seen yet for the issue; otherwise it holds whether the last
        // event had a null old value.
        val lastResolutionEvents = hashMapOf<XdIssue, Boolean?>()
        val issues = report.issues.query(
                (XdIssue::resolved eq null) or (XdIssue::resolved ge from)
        )
        issues.asIterable().forEach {
            issue ->
            val estimation = estimate(issue)
            estimations.put(issue, estimation)
            lastResolutionEvents[issue] = null
            // Only open issues add to the starting total; resolved ones are counted through their
            // events.
            if (issue.resolved == null) {
                sprintTotalEstimation += estimation
            }
        }

        // changes of the resolved field within the period
        val node = (XdAbstractEvent::memberName eq XdIssue::resolved.getDBName(XdIssue::class.entityType)) and
                   (XdAbstractEvent::timestamp lt till) and
                   (XdAbstractEvent::timestamp ge from)

        // The two result lists are joined and the whole list is reversed, and the sequence checks
        // below depend on that order.
        val events = (XdRealEvent.query(node).toList() +
                XdImportedEvent.query(node).toList()).reversed()

        var index = 0
        val size = events.size
        events.forEach {
            event ->
            val issue = event.issue
            val estimation = estimations[issue]
            // Events of issues outside the first query are ignored, but they still advance the
            // monitor.
            if (estimation != null) {
                val wasChangeToResolvedState = lastResolutionEvents[issue]
                val isChangeToResolvedState = event.getOldPropertyValue(null) == null
                // Two events in a row for one issue with the same old-value kind are logged and
                // skipped.
                if (wasChangeToResolvedState != null && isChangeToResolvedState && wasChangeToResolvedState) {
                    logger.warn("Corrupted resolution event sequence, skip unresolved->unresolved change: ${DebugInfoMethods.toDebugString(event.entity)}")
                } else if (wasChangeToResolvedState != null && !isChangeToResolvedState && !wasChangeToResolvedState) {
                    logger.warn("Corrupted resolution event sequence, skip resolved->resolved change: ${DebugInfoMethods.toDebugString(event.entity)}")
                } else {
                    // With estimation 5, an event whose old value is null adds 5 to its day's
                    // progress and to the total; otherwise both drop by 5.
                    val delta = if (isChangeToResolvedState) estimation else -estimation
                    val dayData = data[getDayStart(event.timestamp)]
                    dayData?.let { it.progress += delta }
                    sprintTotalEstimation += delta
                }
                // This is also updated for skipped events, so the next event is compared with this
                // one.
                lastResolutionEvents[issue] = isChangeToResolvedState
            }
            // With 4 events, this reports 25, 50, 75 and 100; an empty list never enters the loop,
            // so size is never zero here.
            monitor.progress = (index + 1) * 100 / size
            ++index
        }
    }
}
