/*
 * Fetches this report's data from the reports service and wraps it in a CumulativeFlowReportData,
 * so subclasses inherit a ready data property.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative.gap

import jetbrains.youtrack.agile.reports.impl.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.gap.Report
import kotlinx.dnq.toXd

abstract class AbstractCumulativeFlowReport : Report<CumulativeFlowReportData>() {
  override val data
    get() = reportsService.tryGetData(entity.toXd<XdReport<*>>())?.let {
      // When the service returns no data the property is null; data of any other type throws
      // ClassCastException here.
      CumulativeFlowReportData(it as CumulativeFlowReportDataJson)
    }
}
