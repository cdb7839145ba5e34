/*
 * Computes burndown data for independent and sprint-based burndown reports. It reads the current
 * time once and derives the report's date period from it. It then hands the same now and period to
 * a builder chosen by the report's useTimeTracking flag. It logs which builder runs before
 * returning that builder's result.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.impl.XdReportEntityType
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class BurndownReportCalculator : ReportDataCalculator<BurndownReportDataJson, XdBurndownReport> {

    override val suitableReportTypes: List<XdReportEntityType<*, *>>
        get() = listOf(XdIndependentBurndownReport, XdSprintBasedBurndownReport)

    override fun calculate(report: XdBurndownReport, monitor: ReportCalculationMonitor): BurndownReportDataJson {
        // Read once so that the period and the builder work from the same instant.
        val now = System.currentTimeMillis()
        val period = report.datePeriod(now)

        // Both builders take identical arguments, so the flag changes only the way the data is
        // built.
        val burndownDataBuilder: EstimationBurndownDataBuilder = if (report.useTimeTracking)
            ResolveWorkItemBurndownDataBuilder(report, period, now)
        else
            ResolveEventBasedBurndownDataBuilder(report, period, now)
        logger.info { "Using ${burndownDataBuilder.javaClass.simpleName} for calculation of ${report.entityId} report" }
        return burndownDataBuilder.build(monitor)
    }

    companion object : KLogging()
}
