/*
 * Any update to agile report settings, whatever changed, passes all of its reports to resetAll
 * asynchronously.
 */
package jetbrains.youtrack.agile.reports

import jetbrains.youtrack.agile.persistence.XdAgileReportSettings
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import org.springframework.stereotype.Service

@Service
class AgileReportSettingsListener : GlobalXdListener<XdAgileReportSettings>() {

    override fun updatedAsync(old: XdAgileReportSettings, current: XdAgileReportSettings) {
        current.reports.resetAll()
    }
}
