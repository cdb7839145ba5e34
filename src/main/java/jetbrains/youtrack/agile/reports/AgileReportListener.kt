/*
 * Reacts asynchronously to agile updates. An owner change is copied onto each report, and that
 * report is reset. Changes to swimlane settings, time prototype or column settings, or removal of
 * projects, send all of the agile's reports to resetAll. A report can therefore be reset by both
 * steps.
 */
package jetbrains.youtrack.agile.reports

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class AgileReportListener : GlobalXdListener<XdAgile>() {

    override fun updatedAsync(old: XdAgile, current: XdAgile) {
        if (old.hasChanges(XdAgile::owner)) {
            current.reportSettings.reports.asSequence().forEach {
                it.owner = current.owner
                reportsService.reset(it)
            }
        }
        val hasChangesAffectingReports =
                (old.swimlaneSettings != null && old.hasChanges(XdAgile::swimlaneSettings))
                        || old.hasChanges(XdAgile::swimlaneSettings)
                        || old.hasChanges(XdAgile::timePrototype)
                        || old.getRemovedLinks(XdAgile::projects.getDBName(XdAgile::class.entityType)).isNotEmpty()
                        || old.hasChanges(XdAgile::columnSettings)

        if (hasChangesAffectingReports) {
            current.reportSettings.reports.resetAll()
        }
    }
}
