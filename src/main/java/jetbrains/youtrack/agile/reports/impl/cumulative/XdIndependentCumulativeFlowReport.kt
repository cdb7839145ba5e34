/*
 * Defines a persisted cumulative flow report whose issues come from the reports service and whose
 * time window comes from a linked range. Series entries pair a field value with a color index.
 * Before display they are filtered to values of the chosen custom field's bundles in the report's
 * projects and deduplicated by lowercase presentation. Column labels, colors and the
 * label-to-index map each recompute that same derivation. A new report with no series cannot be
 * saved, and edits to the field or series trigger recalculation.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.RangeReport
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1

open class XdIndependentCumulativeFlowReport(entity: Entity) : XdCumulativeFlowReport(entity), RangeReport {

    companion object: XdReportEntityType<CumulativeFlowReportDataJson, XdIndependentCumulativeFlowReport>("IndependentCumulativeFlowReport")

    /**
     * Deleting the referenced prototype clears this link.
     */
    override var customFieldPrototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Deleting the report also deletes its range.
     */
    var range: XdAbstractTimeRange by xdLink1(XdAbstractTimeRange, onDelete = OnDeletePolicy.CASCADE)

    val series: XdMutableQuery<XdFieldWithColor> by xdChildren0_N(XdFieldWithColor::report)

    override fun getUsedCustomFields(): Iterable<XdCustomFieldPrototype> = listOf(customFieldPrototype)

    override val issues: XdQuery<XdIssue> get() = reportsService.issuesOf(this, null)

    override fun datePeriod(now: Long) = range.getRange(now)

    override fun beforeFlush() {
        super.beforeFlush()

        /**
         * Only new entities are checked, so an existing report whose series become empty can still
         * be saved.
         */
        if (series.isEmpty && isNew) {
            throw LocalizedLogicException(LocalizationObject("IndependentCumulativeFlowConfig.Cannot_save_cumulative_flow_report_without_series"))
        }
    }

    /**
     * Besides inherited triggers, changing the field or any series entry forces the cached data to
     * be rebuilt.
     */
    override fun requiresRecalculation(): Boolean =
        super.requiresRecalculation() ||
                hasChanges(XdIndependentCumulativeFlowReport::customFieldPrototype) ||
                hasChanges(XdIndependentCumulativeFlowReport::series)

    override fun findRange() = range

    override val xLabel get() = localizer.localizedMsg("IndependentCumulativeFlowConfig.Timeline")

    /**
     * Keys are unique because distinctSeries already merges presentations that differ only in
     * case.
     */
    override val seriesIndex get() = columnPresentations.mapIndexed { index, presentation -> presentation to index }.toMap()

    override val columnPresentations: List<String> get() = distinctSeries.map { it.field.presentation }

    override val columnColors: List<IndexedPallete> get() = distinctSeries.map { IndexedPallete.getByIndex(it.colorIndex) }

    // One series entry per case-insensitive field presentation, limited to the allowed fields
    private val distinctSeries: Iterable<XdFieldWithColor>
        get() {
            val allowed = allowedFields
            return linkedMapOf<String, XdFieldWithColor>()
                .apply {
                    // A linked map keeps first-insertion order, and replacing a value keeps the
                    // key's original position.
                    series.asSequence().forEach { entry ->
                        if (allowed == null || allowed.contains(entry.field)) {
                            val oldFieldWC = get(entry.field.presentation.toLowerCase())
                            // The entry with the smaller field id wins; "Open" (id 5) then "open"
                            // (id 3) leaves the id 3 entry under key "open".
                            if (oldFieldWC == null || entry.field.xdId < oldFieldWC.field.xdId) {
                                put(entry.field.presentation.toLowerCase(), entry)
                            }
                        }
                    }
                }.values
        }

    private val allowedFields: Set<XdField>?
        get() {
            // Null means no project restriction, so every series entry passes the filter.
            if (projects.isEmpty) {
                return null
            }
            val result = hashSetOf<XdField>()
            customFieldPrototype.let { prototype ->
                projects.asSequence().forEach { project ->
                    (getProjectCustomField(project, prototype) as XdBundleProjectCustomField).bundle.children.asSequence().forEach { field ->
                        result.add(field)
                    }
                }
            }
            return result
        }

}
