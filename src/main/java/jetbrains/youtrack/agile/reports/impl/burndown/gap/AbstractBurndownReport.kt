/*
 * Base for burndown report resources. It views the stored entity as an XdBurndownReport and, when
 * the reports service has computed data, wraps that data in a BurndownReportData bound to this
 * report.
 */
package jetbrains.youtrack.agile.reports.impl.burndown.gap

import jetbrains.youtrack.agile.reports.impl.burndown.BurndownReportDataJson
import jetbrains.youtrack.agile.reports.impl.burndown.XdBurndownReport
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.impl.gap.Report
import kotlinx.dnq.toXd

abstract class AbstractBurndownReport : Report<BurndownReportData>() {
    override val xdEntity: XdBurndownReport
        get() = entity.toXd()

    override val data: BurndownReportData?
        get() = (reportsService.tryGetData(xdEntity) as BurndownReportDataJson?)?.let {
            BurndownReportData(it, this)
        }
}
