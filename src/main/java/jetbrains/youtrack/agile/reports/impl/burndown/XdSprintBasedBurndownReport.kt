/*
 * Provides a burndown report bound to a single sprint, taking its issue set and date period from
 * the sprint-based report behaviour and its estimation field and Y axis from the sprint's board
 * report settings. Before flush, a new report gets a generated name if none is set, then runs the
 * parent flush logic and takes the board owner and hidden status.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import java.util.UUID

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdBurndownYAxis
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.reports.XdSprintBasedReport
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink1

open class XdSprintBasedBurndownReport(entity: Entity) : XdBurndownReport(entity), XdSprintBasedReport {
    companion object : XdReportEntityType<BurndownReportDataJson, XdSprintBasedBurndownReport>(
        "SprintBasedBurndownReport"
    )

    /**
     * Deleting the sprint also deletes this report.
     */
    override var sprint: XdSprint by xdLink1(XdSprint, onTargetDelete = OnDeletePolicy.CASCADE)

    override val estimationPrototype: XdCustomFieldPrototype?
        get() = sprint.agile.reportSettings.esimationBurndownPrototype

    /**
     * Both supertypes supply issues and datePeriod, so the sprint-based versions are chosen
     * explicitly.
     */
    override val issues: XdQuery<XdIssue>
        get() = super<XdSprintBasedReport>.issues

    override fun datePeriod(now: Long): DatePeriod = super<XdSprintBasedReport>.datePeriod(now)

    override val useTimeTracking: Boolean
        get() = (sprint.agile.reportSettings.yAxis == XdBurndownYAxis.ESTIMATION_AND_SPENT_TIME) && super.useTimeTracking

    val yAxis: XdBurndownYAxis get() = sprint.agile.reportSettings.yAxis

    override fun beforeFlush() {
        sprint.let {
            val agile = it.agile
            if (isNew) {
                // The board id, sprint name and a random UUID make a generated name that does not
                // collide across repeated reports.
                if (getSafe(XdReport<*>::name).isNullOrBlank()) {
                    name = "${agile.uniqueId}-${it.name}-${UUID.randomUUID()}"
                }
            }
            super.beforeFlush()
            if (isNew) {
                owner = agile.owner
                hidden = true
            }
        }
    }

    override fun canRead(user: XdUser): Boolean {
        // An invalid board denies reading before any permission check runs.
        if (sprint.agile.invalid) return false
        return super.canRead(user) || canReadThis(user)
    }

    override fun requiresRecalculation(): Boolean {
        // Switching to another sprint marks the report for recalculation even if nothing else
        // changed.
        return super.requiresRecalculation() || hasChanges(XdSprintBasedBurndownReport::sprint)
    }
}
