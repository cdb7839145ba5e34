// Stand-in for Xodus-DNQ (kotlinx.dnq.listener): listeners of the entities of a type, called when a session is flushed.
package kotlinx.dnq.listener

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * Called at flush: *SyncBeforeConstraints before the constraints are checked, *Sync after the changes are committed,
 * *Async after that. `old` is the entity as it was before the changes.
 */
interface XdEntityListener<T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun addedSync(added: T) {}
    fun addedAsync(added: T) {}
    fun updatedSync(old: T, current: T) {}
    fun updatedAsync(old: T, current: T) {}
    fun removedSync(removed: T) {}
}

fun <T : XdEntity> XdEntityType<T>.addListener(store: TransientEntityStore, listener: XdEntityListener<T>) {
    (store as com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl).addListener(entityType, listener)
}

fun <T : XdEntity> XdEntityType<T>.removeListener(store: TransientEntityStore, listener: XdEntityListener<T>) {
    (store as com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl).removeListener(entityType, listener)
}
