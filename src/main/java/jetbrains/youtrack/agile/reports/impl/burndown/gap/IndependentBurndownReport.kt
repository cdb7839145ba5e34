/*
 * Burndown report that stores its own settings: a linked time range and the custom field used for
 * estimation, both editable. updateFrom runs the base update first, then copies range and
 * customField from the incoming entity, saving the range and resolving the field with find before
 * assigning them.
 */
package jetbrains.youtrack.agile.reports.impl.burndown.gap

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.reports.impl.burndown.XdIndependentBurndownReport
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.reports.impl.gap.ranges.AbstractTimeRange
import jetbrains.youtrack.reports.impl.gap.ranges.TimeRangeLinkDelegate
import kotlinx.dnq.toXd

class IndependentBurndownReport : AbstractBurndownReport() {
    /**
     * Narrows xdEntity to the independent report type so its extra links are reachable.
     */
    override val xdEntity: XdIndependentBurndownReport
        get() = entity.toXd()

    var range: AbstractTimeRange? by nullableDelegate { TimeRangeLinkDelegate<IndependentBurndownReport>() }
    /**
     * Bound to the link named estimationPrototype, the name BurndownReportData reads through
     * xdEntity for the axis type and effort presentation.
     */
    var customField: CustomField? by directed(CustomField::class).by("estimationPrototype")

    override val data: BurndownReportData?
        get() = super.data

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // The incoming range is saved before being linked, and a missing range yields null.
        apply(that, IndependentBurndownReport::range, { it.range?.save() as AbstractTimeRange? })
        apply(that, IndependentBurndownReport::customField, { it.customField?.find() })
    }
}
