/*
 * Enum-backed entity for the burndown Y axis. getMpsClass returns the store's cached
 * BurndownYAxisImpl instance, so the entity's store must be a TransientEntityStoreImpl.
 */
package jetbrains.youtrack.agile.settings

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import jetbrains.youtrack.agile.common.persistence.BurndownYAxisImpl
import jetbrains.youtrack.gaprest.db.EnumEntity

open class BurndownYAxis : EnumEntity() {
  override fun getMpsClass(): BurndownYAxisImpl {
    return ((entity.store as TransientEntityStoreImpl).getCachedPersistentClassInstance(BurndownYAxisImpl::class.java) as BurndownYAxisImpl)
  }
}
