// Stand-in for the YouTrack tracker's REST framework: wraps stored entities as gap entities, finds and creates them.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntityType
import javax.ws.rs.NotFoundException

object XodusDatabase {
    private val typeNames = java.util.concurrent.ConcurrentHashMap<Class<*>, String>()

    /** The gap entity of class [clazz] over the stored [entity]. */
    fun <T : DatabaseEntity> wrap(clazz: Class<T>, entity: Entity): T =
            clazz.getDeclaredConstructor().newInstance().also { it.entity = entity as TransientEntity }

    /** The entity type of a persistent class (AgileImpl -> Agile). */
    fun getName(clazz: Class<*>): String = getName(clazz.simpleName)

    fun getName(simpleName: String): String = simpleName.removeSuffix("Impl")

    /** Serves the stored entities of [type] as gap entities of [clazz]. */
    fun register(clazz: Class<*>, type: String) {
        typeNames[clazz] = type
    }

    /** The stored type of gap entity class [clazz]: registered, or the type of the Xodus-DNQ class its xdEntity is. */
    fun typeName(clazz: Class<*>): String = typeNames.getOrPut(clazz) {
        xdType(clazz)?.entityType ?: getName(clazz)
    }

    /** A new stored entity for gap class [clazz], made as its Xodus-DNQ class or its persistent class makes one. */
    fun <T : DatabaseEntity> create(clazz: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        val entity = xdType(clazz)?.let { (it as XdEntityType<XdEntity>).new().entity } ?: transientEntityStore.construct(typeName(clazz))
        return wrap(clazz, entity)
    }

    private fun xdType(clazz: Class<*>): XdEntityType<*>? {
        val xdClass = runCatching { clazz.getMethod("getXdEntity").returnType }.getOrNull() ?: return null
        return runCatching { xdClass.getField("Companion").get(null) as? XdEntityType<*> }.getOrNull()
    }

    /** The stored entity with the given REST id ("typeId-localId"). */
    fun findEntity(id: String): Entity {
        val session = getSession(transientEntityStore)
        val entity = runCatching { session.getEntity(session.toEntityId(id)) }.getOrNull()
        if (entity == null || (entity as TransientEntity).isRemoved()) throw NotFoundException("No entity with id $id")
        return entity
    }
}
