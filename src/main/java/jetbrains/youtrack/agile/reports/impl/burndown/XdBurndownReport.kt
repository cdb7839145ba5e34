/*
 * Defines the stored burndown report, whose subclasses supply its date period, estimation field
 * and issue set. It decides whether time tracking applies to the report.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.getTimeTrackingSettings

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty

/**
 * Describes model structure for burnDown report
 */
abstract class XdBurndownReport(entity: Entity) :
        XdReport<BurndownReportDataJson>(entity) {

    companion object : XdReportEntityType<BurndownReportDataJson, XdBurndownReport>("BurndownReport")

    abstract fun datePeriod(now: Long): DatePeriod

    abstract val estimationPrototype: XdCustomFieldPrototype?

    abstract val issues: XdQuery<XdIssue>

    /**
     * True only when the estimation field has the period type and time tracking is enabled
     * somewhere relevant.
     */
    open val useTimeTracking: Boolean get() {
        val prototype = estimationPrototype
        if (prototype != null && prototype.type == periodFieldType) {
            // With no projects on the report, any enabled time tracking settings anywhere are
            // enough.
            if (projects.isEmpty) return XdTimeTrackingSettings.filter { it.enabled.eq(true) }.isNotEmpty
            return projects.filter { it.getTimeTrackingSettings().enabled.eq(true) }.isNotEmpty
        }
        return false
    }
}
