/*
 * Exposes an agile board's report settings as a secured entity backed by an XdAgileReportSettings
 * record. Read and update rights come from the owning agile board when one is linked. updateFrom
 * runs the base update, copies the plain properties, then copies the estimation field, filter type
 * and y-axis links from the other entity.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgileReportSettings
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.helpers.parent_wrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import kotlinx.dnq.toXd

class AgileReportSettings : XdDatabaseEntity(), Secured {

    var agile: Agile? by nullableDelegate { parent_wrapper(Agile::class.java, Agile::reportSettings) }
    var subQuery: String? by string()
    var filterType: AgileReportFilterType? by directed_enum<AgileReportFilterType>()
    /**
     * Stored under the name "yAxis" rather than the property name.
     */
    var yaxis: BurndownYAxis? by directed_enum<BurndownYAxis>().by("yAxis")
    var doNotUseBurndown: Boolean by boolean()
    /**
     * Linked under the name "estimationBurndownPrototype".
     */
    var estimationBurndownField: CustomField? by directed<CustomField>().by("estimationBurndownPrototype")

    override val xdEntity: XdAgileReportSettings get() {
        return entity.toXd()
    }

    /**
     * With no owning agile, both checks fall back to true.
     */
    override fun canAccess() = agile?.canAccess() ?: true
    override fun canUpdate() = agile?.canUpdate() ?: true

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        // subQuery and doNotUseBurndown are copied one by one through apply.
        simpleProperties.forEach { apply(that, it) }
        applyLink(that, AgileReportSettings::estimationBurndownField)
        applyLink(that, AgileReportSettings::filterType)
        applyLink(that, AgileReportSettings::yaxis)
    }

    companion object {
        private val simpleProperties = listOf(AgileReportSettings::subQuery, AgileReportSettings::doNotUseBurndown)
    }
}
