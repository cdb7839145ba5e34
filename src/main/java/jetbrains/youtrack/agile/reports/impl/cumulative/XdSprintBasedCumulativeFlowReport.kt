/*
 * Ties a cumulative flow report to one agile board sprint and describes the chart it draws from
 * that board's columns. Query, issue set, date period and read check come from the sprint-based
 * report behaviour, while naming, ownership and recalculation come from the general cumulative
 * flow report. Column labels, colours and series positions are all read from the sprint's board in
 * its sorted column order, so these lists line up index by index.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative

import java.util.UUID

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.reports.XdSprintBasedReport
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType

import kotlinx.dnq.xdLink1
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.util.hasChanges

class XdSprintBasedCumulativeFlowReport(entity: Entity) : XdCumulativeFlowReport(entity), XdSprintBasedReport {
    companion object : XdReportEntityType<CumulativeFlowReportDataJson, XdSprintBasedCumulativeFlowReport>("SprintBasedCumulativeFlowReport")

    /**
     * With the cascade policy, deleting the sprint also deletes this report.
     */
    override var sprint: XdSprint by xdLink1(XdSprint, onDelete = OnDeletePolicy.CASCADE)

    /**
     * Both supertypes supply this member, so the qualified super call picks the sprint-based
     * version.
     */
    override val issuesQuery: String?
        get() = super<XdSprintBasedReport>.issuesQuery

    override val effectiveQuery: String?
        get() = super<XdSprintBasedReport>.effectiveQuery

    override val issues: XdQuery<XdIssue>
        get() = super<XdSprintBasedReport>.issues

    override fun datePeriod(now: Long): DatePeriod = super<XdSprintBasedReport>.datePeriod(now)

    override fun beforeFlush() {
        val agile = sprint.agile

        // Only a new report with an empty or blank name gets one, e.g. "<board id>-Sprint
        // 3-<random UUID>"; the UUID keeps names from several reports on one sprint distinct.
        if (isNew && getSafe(XdReport<*>::name).isNullOrBlank()) {
            name = "${agile.uniqueId}-${sprint.name}-${UUID.randomUUID()}"
        }

        super.beforeFlush()

        // These run after the parent flush logic, so for a new report they take precedence over
        // any owner or visibility it set.
        if (isNew) {
            owner = agile.owner
            hidden = true
        }
    }

    override fun canRead(user: XdUser): Boolean {
        // A report on an invalid board is never readable, whatever the other checks would allow.
        if (sprint.agile.invalid) return false

        return super.canRead(user) || canReadThis(user)
    }

    override fun canReadThis(user: XdUser): Boolean = super<XdSprintBasedReport>.canReadThis(user)

    override fun requiresRecalculation(): Boolean {
        // Pointing the report at another sprint also forces its data to be recalculated.
        return super.requiresRecalculation() || hasChanges(XdSprintBasedCumulativeFlowReport::sprint)
    }

    override val xLabel: String get() {
        return when {
            sprint.isUnscheduled -> localizer.localizedMsg("CalculateCumulativeFlowJob.Timeline_last_two_weeks")
            else -> localizer.localizedMsg("CalculateCumulativeFlowJob.Sprint_timeline")
        }
    }

    /**
     * Throws if the board has no state field prototype.
     */
    override val customFieldPrototype: XdCustomFieldPrototype get() = sprint.agile.statePrototype!!

    override val columnPresentations: List<String>
        get() = sortedColumns.map { it.allPresentations.joinToString(", ") }.toList()

    override val columnColors: List<IndexedPallete>
        get() = sortedColumns.map { IndexedPallete.getByIndex(findColumnColorIndex(it)) }.toList()

    private val sortedColumns: Sequence<XdAgileColumn> get() = sprint.agile.sortedColumns.asSequence()

    private fun findColumnColorIndex(column: XdAgileColumn): Int {
        val value = column.fieldValues.firstOrNull()
        // A column with no field values, or a value with no field, gets colour index 0.
        return value?.fields?.firstOrNull()?.colorIndex ?: 0
    }

    // Maps every presentation of a column to the column's position on the board
    override val seriesIndex: Map<String, Int> get() {
        // For example, sorted columns [Open] and [Fixed, Verified] give {Open=0, Fixed=1,
        // Verified=1}; if two columns share a presentation, the later column's index wins.
        return sortedColumns.withIndex()
                .fold(HashMap<String, Int>()) { acc, (index, column) ->
                    column.allPresentations.forEach { acc[it] = index }
                    acc
                }
    }
}
