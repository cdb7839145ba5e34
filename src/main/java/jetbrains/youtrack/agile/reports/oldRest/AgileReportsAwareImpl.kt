/*
 * Recognizes burndown and cumulative flow reports and turns their computed data into XML beans for
 * the old REST layer. Both methods branch on the same two report types, so a report that
 * isAgileReport accepts always gets a non-null bean from toJAXB.
 */
package jetbrains.youtrack.agile.reports.oldRest

import jetbrains.youtrack.agile.reports.impl.burndown.BurndownReportDataJson
import jetbrains.youtrack.agile.reports.impl.burndown.XdBurndownReport
import jetbrains.youtrack.agile.reports.impl.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.agile.reports.impl.cumulative.XdCumulativeFlowReport
import jetbrains.youtrack.reports.AgileReportsAware
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.oldRest.ReportDataBean

import org.springframework.stereotype.Service

@Service
class AgileReportsAwareImpl : AgileReportsAware {
    override fun isAgileReport(report: XdReport<*>): Boolean = when (report) {
        is XdBurndownReport -> true
        is XdCumulativeFlowReport -> true
        else -> false
    }

    /**
     * Casts data to the JSON type that matches the report's class, and returns null for any other
     * kind of report.
     */
    override fun toJAXB(report: XdReport<*>, data: Any): ReportDataBean? {
        return when (report) {
            is XdBurndownReport -> BurndownDataBean(report, data as BurndownReportDataJson)
            is XdCumulativeFlowReport -> CumulativeFlowBean(report, data as CumulativeFlowReportDataJson)
            else -> null
        }
    }
}
