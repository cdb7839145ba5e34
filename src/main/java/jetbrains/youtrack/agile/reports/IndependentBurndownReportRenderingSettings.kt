/*
 * Spring-registered rendering settings for the independent burndown report, giving its report key
 * and display-name resource key while refusing any export data source request.
 */
package jetbrains.youtrack.agile.reports

import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.impl.XdReport
import org.springframework.stereotype.Service

@Service
class IndependentBurndownReportRenderingSettings :
        AbstractYoutrackReportRenderingSettings("BurndownReport", "BurndownReport.Display_Name") {
    override fun getExportDataSource(report: XdReport<*>): ExportDataSource {
        // Any caller asking for this report's export data source gets an exception instead of
        // data.
        throw UnsupportedOperationException()
    }
}
