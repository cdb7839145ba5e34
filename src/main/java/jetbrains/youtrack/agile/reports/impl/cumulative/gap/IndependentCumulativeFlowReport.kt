/*
 * Exposes the REST-facing view of an independent cumulative flow report: a time range, a custom
 * field stored under "customFieldPrototype", and a colored series stored under "series". xdEntity
 * converts the underlying store entity to its typed form on every access. updateFrom runs the base
 * copy first, then copies these three properties from the incoming entity.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative.gap

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.reports.impl.cumulative.XdIndependentCumulativeFlowReport
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.reports.impl.gap.ranges.AbstractTimeRange
import jetbrains.youtrack.reports.impl.gap.ranges.TimeRangeLinkDelegate
import kotlinx.dnq.toXd

open class IndependentCumulativeFlowReport : AbstractCumulativeFlowReport() {

    override val xdEntity: XdIndependentCumulativeFlowReport get() {
        // The casts throw if the underlying entity is not an Entity or converts to another report
        // type.
        return (entity as Entity).toXd() as XdIndependentCumulativeFlowReport
    }

    var range: AbstractTimeRange? by nullableDelegate { TimeRangeLinkDelegate<IndependentCumulativeFlowReport>() }
    var customField: CustomField? by directed(CustomField::class).by("customFieldPrototype")
    override val data: CumulativeFlowReportData?
        get() = super.data

    var values: MutableCollection<BundleElementWithColor> by child_many<BundleElementWithColor>(BundleElementWithColor::class, BundleElementWithColor::report).by("series")

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // A null incoming range yields null; otherwise the range goes through save, while the
        // custom field below only goes through find.
        apply(that, IndependentCumulativeFlowReport::range) { it.range?.let { save(it as DatabaseEntity) as AbstractTimeRange } }
        apply(that, IndependentCumulativeFlowReport::customField) { it.customField?.let { find(it as DatabaseEntity) as CustomField } }
        // When this lambda runs, the current values are cleared before the incoming elements are
        // saved, so the incoming series replaces the old one rather than merging with it.
        applyCollection(that, IndependentCumulativeFlowReport::values) { values.clear(); it.values.map { save(it as DatabaseEntity) as BundleElementWithColor } }
    }

}
