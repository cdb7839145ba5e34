// Stand-in for Xodus-DNQ (jetbrains.teamsys.dnq.runtime.queries): queries of the legacy API over stored entities.
package jetbrains.teamsys.dnq.runtime.queries

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.TreeKeepingEntityIterable

object QueryOperations {
    /** The entities of [source] (all entities of [entityType] when it is null) that [node] selects, or ordered by it. */
    @JvmStatic
    fun query(source: Any?, entityType: String, node: NodeBase): TreeKeepingEntityIterable {
        @Suppress("UNCHECKED_CAST")
        return TreeKeepingEntityIterable(source as Iterable<Entity>?, entityType, node)
    }

    @JvmStatic
    fun queryGetAll(entityType: String): Iterable<Entity> = EntityIterableBase(null) { TransientEntityStoreImpl.INSTANCE.all(entityType) }

    @JvmStatic
    fun empty(entityType: String): Iterable<Entity> = EntityIterableBase.EMPTY

    @JvmStatic
    fun distinct(source: Iterable<Entity>): Iterable<Entity> = derived(source) { it.distinct() }

    @JvmStatic
    fun exclude(source: Iterable<Entity>, excluded: Iterable<Entity>): Iterable<Entity> =
            derived(source) { s -> excluded.toHashSet().let { ex -> s.filter { it !in ex } } }

    @JvmStatic
    fun take(source: Iterable<Entity>, count: Int): Iterable<Entity> = derived(source) { it.take(count) }

    @JvmStatic
    fun contains(source: Iterable<Entity>, entity: Entity?): Boolean = entity != null && entity in source

    @JvmStatic
    fun getFirst(source: Iterable<Entity>): Entity? = source.firstOrNull()

    @JvmStatic
    fun getSize(source: Iterable<Entity>): Int = source.count()

    @JvmStatic
    fun isEmpty(source: Iterable<Entity>): Boolean = source.none()

    private fun derived(source: Iterable<Entity>, op: (Sequence<Entity>) -> Sequence<Entity>) =
            EntityIterableBase(source as? EntityIterableBase) { op(source.asSequence()) }
}
