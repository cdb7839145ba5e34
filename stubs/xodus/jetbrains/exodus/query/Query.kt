// Stand-in for Xodus (jetbrains.exodus.query): query tree nodes evaluated over stored entities, and the query engine.
package jetbrains.exodus.query

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

/** A query condition (or ordering) over entities. */
abstract class NodeBase {
    internal abstract fun matches(entity: Entity): Boolean

    internal open fun evaluate(entities: Sequence<Entity>): Sequence<Entity> = entities.filter { matches(it) }
}

class And(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
}

class Or(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}

class UnaryNot(private val node: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !node.matches(entity)
}

/** The property [name] equals [value] (null: the property is not set). */
class PropertyEqual(private val name: String, private val value: Any?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) == value
}

/** The link [name] points to [target] (null: the link is empty). */
class LinkEqual(private val name: String, private val target: Entity?) : NodeBase() {
    override fun matches(entity: Entity) = (entity as TransientEntityImpl).links(name).let { if (target == null) it.none() else target in it }
}

/** Some entity of the link [name] (of type [linkEntityType]) matches [node] (any entity when it is null). */
class LinksEqualDecorator(private val name: String, private val node: NodeBase?, private val linkEntityType: String) : NodeBase() {
    override fun matches(entity: Entity) = (entity as TransientEntityImpl).links(name).any { node?.matches(it) ?: true }
}

/** Orders by the property [propertyName], entities without it first, keeping the order of equal ones. */
class SortByProperty(private val source: String?, private val propertyName: String, private val ascending: Boolean) : NodeBase() {
    override fun matches(entity: Entity) = true

    @Suppress("UNCHECKED_CAST")
    override fun evaluate(entities: Sequence<Entity>): Sequence<Entity> {
        val order = Comparator<Entity> { a, b ->
            compareValues(a.getProperty(propertyName) as Comparable<Any>?, b.getProperty(propertyName) as Comparable<Any>?)
        }
        return entities.sortedWith(if (ascending) order else order.reversed())
    }
}

/** A query of entities of [entityType]: [source] (all entities of the type when null) narrowed by [node]. */
class TreeKeepingEntityIterable(private val source: Iterable<Entity>?, private val entityType: String, private val node: NodeBase) : Iterable<Entity> {
    var instance: EntityIterableBase? = null
        private set

    fun instantiate(): EntityIterableBase {
        val base = (source as? TreeKeepingEntityIterable)?.instantiate() ?: source as? EntityIterableBase
        return EntityIterableBase(base) {
            node.evaluate(source?.asSequence() ?: TransientEntityStoreImpl.INSTANCE.all(entityType))
        }.also { instance = it }
    }

    override fun iterator() = instantiate().iterator()
}

class QueryEngine {
    fun intersect(left: Iterable<Entity>, right: Iterable<Entity>): Iterable<Entity> =
            EntityIterableBase(left as? EntityIterableBase) { right.toHashSet().let { r -> left.asSequence().filter { it in r } } }

    fun contains(entities: Iterable<Entity>, entity: Entity): Boolean = entity in entities
}
