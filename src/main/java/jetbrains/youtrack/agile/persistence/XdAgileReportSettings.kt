/*
 * Stores an agile board's report settings as an entity owned by its board through the
 * reportSettings parent link. Both the entity constructor and the companion's new fill the
 * required filter type and Y-axis links with ALL_TASKS and COUNT. The reports query picks the
 * board's sprint reports by doNotUseBurndown, and issuesQuery and the estimation prototype are
 * read through the legacy type rather than the delegated properties.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileReportSettingsImpl
import jetbrains.youtrack.agile.reports.impl.burndown.XdSprintBasedBurndownReport
import jetbrains.youtrack.agile.reports.impl.cumulative.XdSprintBasedCumulativeFlowReport
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

/**
 * Represents an agile board's report settings.
 */
class XdAgileReportSettings(entity: Entity) : XdEntity(entity) {
    var subQuery by xdStringProp()
    var doNotUseBurndown by xdBooleanProp()
    var doNotUseBurndownTimeTracking by xdBooleanProp()

    var estimationBurndownPrototype by xdLink0_1(XdCustomFieldPrototype)

    var agile: XdAgile by xdParent(XdAgile::reportSettings)

    override fun constructor() {
        super.constructor()
        this.filterType = XdAgileReportFilterType.ALL_TASKS
        this.yAxis = XdBurndownYAxis.COUNT
    }

    var filterType by xdLink1(XdAgileReportFilterType)
    var yAxis by xdLink1(XdBurndownYAxis)

    companion object : XdLegacyEntityType<AgileReportSettingsImpl, XdAgileReportSettings>() {
        // Defaults are set before init() runs, so a caller's init block can still override the
        // filter type or Y-axis.
        override fun new(init: XdAgileReportSettings.() -> Unit): XdAgileReportSettings {
            return super.new {
                this.filterType = XdAgileReportFilterType.ALL_TASKS
                this.yAxis = XdBurndownYAxis.COUNT
                init()
            }
        }
    }

    /**
     * Only reports whose sprint belongs to this board match; with doNotUseBurndown true the board
     * gets cumulative flow reports instead of burndown ones.
     */
    val reports: XdQuery<XdReport<*>> get() {
        return if (this.doNotUseBurndown) {
            XdSprintBasedCumulativeFlowReport.filter { it.sprint.agile.eq(agile) }
        } else {
            XdSprintBasedBurndownReport.filter { it.sprint.agile.eq(agile) }
        }
    }

    /**
     * Read from the raw entity through mpsType, not from the subQuery property.
     */
    val issuesQuery: String?
        get() {
            return mpsType.getSubQuery(entity)
        }

    val esimationBurndownPrototype: XdCustomFieldPrototype?
        get() {
            return mpsType.getEstimationBurndownPrototype(entity)?.toXd()
        }

}
