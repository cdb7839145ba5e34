// Stand-in for the YouTrack tracker's events: the in-memory events of a transaction, before they are handed on.
package jetbrains.charisma.event

import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity

enum class InMemoryEventType {
    /** A property of the target changed; the event keeps the old value. */
    MODIFY_PROPERTY,

    /** Links of the target were added or removed; the event keeps both. */
    MODIFY_LINK
}

/** The events a transaction made, by target (issue), in order. */
class InMemoryTransactionEventsData {
    val events = LinkedHashMap<Entity, MutableList<Pair<InMemoryEventType, Entity>>>()

    fun add(target: Entity, type: InMemoryEventType, event: Entity) {
        events.getOrPut(target) { ArrayList() }.add(Pair(type, event))
    }
}
