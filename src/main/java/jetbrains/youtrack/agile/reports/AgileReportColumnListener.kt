/*
 * Keeps sprint-based cumulative flow reports in step with agile columns: when a column's field
 * values or ordinal change, every such report whose sprint belongs to the column's agile is passed
 * to resetAll.
 */
package jetbrains.youtrack.agile.reports

import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.reports.impl.cumulative.XdSprintBasedCumulativeFlowReport
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import kotlinx.dnq.query.filter
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class AgileReportColumnListener : GlobalXdListener<XdAgileColumn>() {

    override fun updatedSync(old: XdAgileColumn, current: XdAgileColumn) {
        // Any other column change triggers nothing.
        if (old.hasChanges(XdAgileColumn::fieldValues) || old.hasChanges(XdAgileColumn::ordinal)) {
            val agile = current.agile

            XdSprintBasedCumulativeFlowReport
                    .filter { it.sprint.agile eq agile }
                    .resetAll()
        }
    }
}
