// Stand-in for the YouTrack tracker's REST framework: registers entity listeners with the store.
package jetbrains.mps.webr.runtime.listeners

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.youtrack.gaprest.transientEntityStore
import org.springframework.stereotype.Component

@Component("eventsMultiplexerProxy")
class EventsMultiplexerProxy {
    fun addListener(entityType: String, listener: EntityAdapter<Entity>) {
        transientEntityStore.addListener(entityType, listener)
    }

    fun removeListener(entityType: String, listener: EntityAdapter<Entity>) {
        transientEntityStore.removeListener(entityType, listener)
    }
}
