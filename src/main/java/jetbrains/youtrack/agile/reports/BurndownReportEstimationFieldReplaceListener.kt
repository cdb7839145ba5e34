/*
 * Moves the estimation prototype of independent burndown reports from a custom field prototype
 * being replaced to the one replacing it.
 */
package jetbrains.youtrack.agile.reports

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.reports.impl.burndown.XdIndependentBurndownReport
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class BurndownReportEstimationFieldReplaceListener : CustomFieldPrototypeReplaceListener {
    override fun replace(from: Entity, to: Entity) {
        val reports = XdIndependentBurndownReport.filter { it._estimationPrototype eq from.toXd() }
        // Each matching report is reassigned in turn; when no report uses the old prototype, the
        // loop does nothing.
        reports.asSequence().forEach {
            it._estimationPrototype = to.toXd()
        }
    }
}
