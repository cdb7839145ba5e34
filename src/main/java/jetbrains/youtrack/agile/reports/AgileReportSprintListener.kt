/*
 * Resets sprint-bound burndown and cumulative flow reports whenever a sprint's start or finish
 * changes, running synchronously inside the update through the global listener hook.
 */
package jetbrains.youtrack.agile.reports

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.reports.impl.burndown.XdSprintBasedBurndownReport
import jetbrains.youtrack.agile.reports.impl.cumulative.XdSprintBasedCumulativeFlowReport
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import kotlinx.dnq.query.filter
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class AgileReportSprintListener : GlobalXdListener<XdSprint>() {
    override fun updatedSync(old: XdSprint, current: XdSprint) {
        // Only changes to the two date properties trigger a reset, and both report types are reset
        // together; any other edit to a sprint leaves report data alone.
        if (old hasChanges XdSprint::start || old hasChanges XdSprint::finish) {
            XdSprintBasedBurndownReport.filter { it.sprint eq current }.resetAll()
            XdSprintBasedCumulativeFlowReport.filter { it.sprint eq current }.resetAll()
        }
    }
}
