// Stand-in for Xodus-DNQ (kotlinx.dnq): the Kotlin view of an entity.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

/** An entity seen through its Xd class; equal to every other view of the same entity. */
abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.toIdString()

    val isNew: Boolean get() = (entity as TransientEntity).isNew

    val isRemoved: Boolean get() = (entity as TransientEntity).isRemoved

    /** Called on a new entity before the initializer of XdEntityType.new. */
    open fun constructor() {}

    /** Called for each new or changed entity when the session is flushed. */
    open fun beforeFlush() {}

    fun delete() = EntityOperations.remove(entity)

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}

/** Holder of the store the entity types of a model live in. */
interface StoreContainer {
    val store: TransientEntityStore
}

/** The entity as an instance of the Xd class registered for its type. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.wrap(this) as T
