/*
 * Enum entity for agile report filter types that gets its implementation class instance from its
 * store's cache.
 */
package jetbrains.youtrack.agile.settings

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.youtrack.agile.common.persistence.AgileReportFilterTypeImpl
import jetbrains.youtrack.gaprest.db.EnumEntity

open class AgileReportFilterType : EnumEntity() {
    /**
     * The cast fails with ClassCastException if the entity's store is not a
     * TransientEntityStoreImpl.
     */
    override fun getMpsClass() = (entity.store as TransientEntityStoreImpl).
            getCachedPersistentClassInstance(AgileReportFilterTypeImpl::class.java) as AgileReportFilterTypeImpl
}
