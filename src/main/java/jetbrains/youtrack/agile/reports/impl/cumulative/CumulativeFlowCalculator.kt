/*
 * Spring service that computes cumulative flow data for both independent and sprint-based
 * cumulative flow reports, using a new CumulativeFlowDataBuilder for each call.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative

import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.impl.XdReportEntityType
import org.springframework.stereotype.Service

@Service
class CumulativeFlowCalculator: ReportDataCalculator<CumulativeFlowReportDataJson, XdCumulativeFlowReport> {
  override val suitableReportTypes = listOf<XdReportEntityType<*, *>>(
    XdIndependentCumulativeFlowReport.Companion,
    XdSprintBasedCumulativeFlowReport.Companion
  )

  override fun calculate(report: XdCumulativeFlowReport, monitor: ReportCalculationMonitor): CumulativeFlowReportDataJson {
    // The time is read once and shared by the date period and the builder, so both use the same
    // current moment.
    val now = System.currentTimeMillis()
    val builder = CumulativeFlowDataBuilder(report, report.datePeriod(now), now)
    return builder.build(monitor)
  }
}
