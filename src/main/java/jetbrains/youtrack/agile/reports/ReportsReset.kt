package jetbrains.youtrack.agile.reports

import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

// Reset the cached data of these reports: they are calculated anew when read next
fun XdQuery<out XdReport<*>>.resetAll() = asSequence().forEach { reportsService.reset(it) }
