/*
 * Wraps a legacy report filter-type entity as a typed DNQ entity and exposes two fixed instances.
 * Each getter calls get() on the legacy constant again on every read and converts the result with
 * toXd().
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileReportFilterTypeImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

class XdAgileReportFilterType(entity: Entity) : XdEntity(entity) {
    /**
     * The companion's type arguments pair this wrapper with AgileReportFilterTypeImpl.
     */
    companion object : XdLegacyEntityType<AgileReportFilterTypeImpl, XdAgileReportFilterType>() {
        val ALL_TASKS: XdAgileReportFilterType
            get() = AgileReportFilterTypeImpl.ALL_TASKS.get().toXd()

        val QUERY: XdAgileReportFilterType
            get() = AgileReportFilterTypeImpl.QUERY.get().toXd()
    }
}
