/*
 * Adapts an iterable of entity ids into an iterable of transient entities without copying. Each
 * call to iterator starts a fresh pass over the receiver, and hasNext and next delegate to that
 * pass.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.gaprest.transientEntityStore

/**
 * Lazily resolves each entity id to a transient entity while iterating.
 */
class OldUsersMapLazy(private val receiver: Iterable<EntityId>) : Iterable<TransientEntity> {
    override fun iterator(): Iterator<TransientEntity> {
        return object : Iterator<TransientEntity> {
            private val itr = receiver.iterator()

            /**
             * Conversion happens on every next call, so iterating twice resolves each id again
             * against the shared transientEntityStore.
             */
            override fun next(): TransientEntity = itr.next().toTransientEntity(transientEntityStore)

            override fun hasNext(): Boolean = itr.hasNext()
        }
    }
}
