// Stand-in for the YouTrack tracker: reports (base of the report data beans of the old REST API)
package jetbrains.youtrack.reports.oldRest

import jetbrains.youtrack.reports.impl.XdReport

abstract class ReportDataBean(report: XdReport<*>)
