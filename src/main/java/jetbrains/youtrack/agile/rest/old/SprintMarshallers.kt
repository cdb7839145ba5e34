/*
 * Gives any entity access to the sprint class instance cached by its store.
 */
package jetbrains.youtrack.agile.rest.old

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl

internal fun Entity.sprintClass(): SprintImpl {
    // The cast throws ClassCastException if the store is not a TransientEntityStoreImpl.
    val store = getStore() as TransientEntityStoreImpl
    return store.getCachedPersistentClassInstance(SprintImpl::class.java) as SprintImpl;
}
