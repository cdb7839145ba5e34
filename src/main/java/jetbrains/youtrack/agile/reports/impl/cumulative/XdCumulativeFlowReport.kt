/*
 * Base stored entity for cumulative flow reports, whose data is CumulativeFlowReportDataJson.
 * Subclasses supply the axis label, custom field prototype, series lookup, column names and
 * colors, issue query and date period. The companion registers the entity type under the name
 * "CumulativeFlowReport".
 */
package jetbrains.youtrack.agile.reports.impl.cumulative

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType

import kotlinx.dnq.query.XdQuery

abstract class XdCumulativeFlowReport(entity: Entity) : XdReport<CumulativeFlowReportDataJson>(entity) {
    /**
     * Every subclass shares this type key.
     */
    override val type: String = "cumulativeFlow"

    abstract val xLabel: String
    abstract val customFieldPrototype: XdCustomFieldPrototype
    abstract val seriesIndex: Map<String, Int>
    abstract val columnPresentations: List<String>
    abstract val columnColors: List<IndexedPallete>

    abstract val issues: XdQuery<XdIssue>

    /**
     * Each subclass works out the report's period from the given now value.
     */
    abstract fun datePeriod(now: Long) : DatePeriod

    companion object : XdReportEntityType<CumulativeFlowReportDataJson, XdCumulativeFlowReport>("CumulativeFlowReport")
}
