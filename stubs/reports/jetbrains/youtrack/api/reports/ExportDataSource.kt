// Stand-in for the YouTrack tracker: reports (the data a report exports)
package jetbrains.youtrack.api.reports

interface ExportDataSource
