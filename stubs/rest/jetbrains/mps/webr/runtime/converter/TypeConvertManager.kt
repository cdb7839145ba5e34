// Stand-in for the YouTrack tracker's REST framework: converts request texts to values (entities by their id).
package jetbrains.mps.webr.runtime.converter

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.getSession
import jetbrains.youtrack.gaprest.transientEntityStore
import org.springframework.stereotype.Component

@Component("typeConvertManager")
class TypeConvertManager {
    /** The value of class [className] the text [source] stands for; an entity id that names nothing gives null. */
    fun fromString(source: String, className: String): Any? = when (className) {
        Entity::class.java.name -> getSession(transientEntityStore).let { session ->
            runCatching { session.getEntity(session.toEntityId(source)) }.getOrNull()
        }
        String::class.java.name -> source
        else -> throw IllegalArgumentException("Can't convert to $className")
    }
}
