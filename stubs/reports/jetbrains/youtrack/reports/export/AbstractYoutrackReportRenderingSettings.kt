// Stand-in for the YouTrack tracker: reports (how a report type is named and exported)
package jetbrains.youtrack.reports.export

import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.impl.XdReport

abstract class AbstractYoutrackReportRenderingSettings(val reportType: String, val displayNameKey: String) {
    abstract fun getExportDataSource(report: XdReport<*>): ExportDataSource
}
