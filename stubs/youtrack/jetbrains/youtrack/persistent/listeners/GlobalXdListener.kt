// Stand-in for the YouTrack tracker: entity listeners that listen to all entities of a type from the application's start.
package jetbrains.youtrack.persistent.listeners

import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import java.lang.reflect.ParameterizedType
import javax.annotation.PostConstruct

/** A bean listening to the entities of the type it is declared for (the type argument of its class). */
abstract class GlobalXdListener<T : XdEntity> : XdEntityListener<T> {
    @PostConstruct
    fun register() {
        @Suppress("UNCHECKED_CAST")
        val xdClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
        @Suppress("UNCHECKED_CAST")
        val entityType = xdClass.getField("Companion").get(null) as XdEntityType<T>
        entityType.addListener(transientEntityStore, this)
    }
}
