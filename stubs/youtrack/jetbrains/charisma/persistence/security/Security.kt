// Stand-in for the YouTrack tracker: user group merge handlers and entity iterables.
package jetbrains.charisma.persistence.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

/** Told when a group is merged into another. */
interface UserGroupMergeHandler {
    fun handleMerge(from: Entity, to: Entity)
}

/** The entities as an entity iterable of the store. */
val Iterable<Entity>.asEntityIterable: EntityIterableBase
    get() = this as? EntityIterableBase ?: EntityIterableBase(null) { asSequence() }
