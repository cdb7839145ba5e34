// Stand-in for Xodus-DNQ (jetbrains.teamsys.dnq.runtime.eventsCompat): registration of legacy entity listeners.
package jetbrains.teamsys.dnq.runtime.eventsCompat

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.EntityAdapter

class EventsMultiplexerLegacy private constructor() {
    fun addListener(entityType: String, listener: EntityAdapter<*>) {
        TransientEntityStoreImpl.INSTANCE.addListener(entityType, listener)
    }

    companion object {
        private val instance = EventsMultiplexerLegacy()

        @JvmStatic
        fun getInstance() = instance
    }
}
