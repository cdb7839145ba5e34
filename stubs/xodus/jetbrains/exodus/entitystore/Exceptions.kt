// Stand-in for Xodus (jetbrains.exodus.entitystore): exceptions of the store and the legacy entity listener.
package jetbrains.exodus.entitystore

open class EntityStoreException @JvmOverloads constructor(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class EntityRemovedInDatabaseException(id: EntityId) : EntityStoreException("Entity $id was removed")

/** Listener of entity changes of one type, registered through the legacy events API. */
open class EntityAdapter<T : Entity> {
    open fun addedSyncBeforeConstraints(added: T) {}
    open fun updatedSyncBeforeConstraints(old: T, current: T) {}
    open fun removedSyncBeforeConstraints(removed: T) {}
}
