/*
 * A burndown report that keeps its own time range and estimation field instead of taking them from
 * elsewhere. Issues are fetched through reportsService, the date period is resolved from the
 * linked range at a given moment, and recalculation is needed when the base report says so or the
 * estimation field or range changed.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.impl.RangeReport
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange
import jetbrains.youtrack.reports.impl.XdReportEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1

open class XdIndependentBurndownReport(entity: Entity) : XdBurndownReport(entity), RangeReport {
    companion object : XdReportEntityType<BurndownReportDataJson, XdIndependentBurndownReport>("IndependentBurndownReport")

    /**
     * Re-queried on every read, so nothing is cached between calls.
     */
    override val issues: XdQuery<XdIssue> get() = reportsService.issuesOf(this, null)

    // stored under the database property name "estimationPrototype"
    var _estimationPrototype: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, "estimationPrototype", onTargetDelete = OnDeletePolicy.CLEAR)

    override val estimationPrototype: XdCustomFieldPrototype?
        get() = _estimationPrototype

    /**
     * Required link; OnDeletePolicy.CASCADE removes the range when this report is deleted.
     */
    var range by xdLink1(XdAbstractTimeRange, onDelete = OnDeletePolicy.CASCADE)

    override val type: String get() = "burndown"

    override fun findRange(): XdAbstractTimeRange = range

    /**
     * Passes the caller's current time so relative ranges resolve against it.
     */
    override fun datePeriod(now: Long): DatePeriod = range.getRange(now)

    /**
     * Evaluation short-circuits, so later change checks are skipped once an earlier one is true.
     */
    override fun requiresRecalculation(): Boolean {
        return super.requiresRecalculation() ||
                hasChanges(XdIndependentBurndownReport::estimationPrototype) ||
                hasChanges(XdIndependentBurndownReport::range)
    }
}
