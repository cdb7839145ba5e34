// Stand-in for the YouTrack tracker: user group merge and delete handlers, and entity iterables.
package jetbrains.charisma.persistence.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

/** Told when a group is merged into another, or deleted (its uses go to a successor). */
interface UserGroupMergeHandler {
    fun handleMerge(from: Entity, to: Entity)
    fun groupDeleted(deleted: Entity, successor: Entity)
}

/** The entities as an entity iterable of the store. */
val Iterable<Entity>.asEntityIterable: EntityIterableBase
    get() = this as? EntityIterableBase ?: EntityIterableBase(null) { asSequence() }
