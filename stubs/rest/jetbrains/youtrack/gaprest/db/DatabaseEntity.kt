// Stand-in for the YouTrack tracker's REST framework: gap entities over stored entities.
package jetbrains.youtrack.gaprest.db

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.gap.resource.metadata.DelegateProvider
import kotlin.reflect.KClass

/** A gap entity wrapping a stored [entity] (see [XodusDatabase.wrap]); a request-body one has only its values. */
abstract class DatabaseEntity : DelegateProvider<DatabaseEntity>() {
    lateinit var entity: TransientEntity

    /** The stored entity's id; "" for a request-body entity that names none. */
    override val id: String
        get() = gapProvided?.get("id") as String?
                ?: if (isStored) entity.id.toString() else ""

    /** The stored entity's type. */
    val entityType: String get() = entity.type

    val isStored: Boolean get() = this::entity.isInitialized

    open fun delete() {
        EntityOperations.remove(entity)
    }

    override fun equals(other: Any?): Boolean =
            this === other || other is DatabaseEntity && isStored && other.isStored && entity == other.entity

    override fun hashCode(): Int = if (isStored) entity.hashCode() else System.identityHashCode(this)

    override fun toString(): String = "${javaClass.simpleName}(${if (isStored) entity.id else "new"})"
}

/** An enumeration value stored as an entity; a request body may name it by its [name] instead of its id. */
abstract class EnumEntity : DatabaseEntity() {
    abstract fun getMpsClass(): Any

    val name: String get() = if (isStored) entity.getProperty("__ENUM_CONST_NAME__") as String else gapProvided?.get("name") as String
}

/** A collection of stored entities served as gap entities of [entityType]. */
interface DatabaseEntities<T : DatabaseEntity> : MutableCollection<T> {
    val entityType: KClass<out T>
    val queryEngine: QueryEngine
    val iterable: Iterable<Entity>

    fun wrapTarget(type: KClass<out T>, entity: Entity): T = XodusDatabase.wrap(type.java, entity)

    override val size: Int get() = iterable.count()
    override fun isEmpty(): Boolean = !iterable.iterator().hasNext()
    override fun contains(element: T): Boolean = iterable.contains(element.entity)
    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }
    override fun iterator(): MutableIterator<T> {
        val source = iterable.map { wrapTarget(entityType, it) }.iterator()
        return object : MutableIterator<T> {
            override fun hasNext() = source.hasNext()
            override fun next() = source.next()
            override fun remove() = throw UnsupportedOperationException()
        }
    }
    override fun addAll(elements: Collection<T>): Boolean = elements.map { add(it) }.any { it }
    override fun removeAll(elements: Collection<T>): Boolean = elements.map { remove(it) }.any { it }
    override fun retainAll(elements: Collection<T>): Boolean = toList().filter { it !in elements }.map { remove(it) }.any { it }
}

/** The children of [source] in its aggregation link [name] (the child's link back is [oppositeName]). */
open class ChildDatabaseEntities<Source : DatabaseEntity, Target : DatabaseEntity>(
        val source: Source,
        val name: String,
        val oppositeName: String,
        val entityType: KClass<out Target>
) : AbstractMutableCollection<Target>() {

    open fun getIterable(): Iterable<Entity> =
            com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(source.entity, name)

    fun unwrapSource(source: Source): Entity = source.entity

    fun unwrapTarget(target: Target): Entity = target.entity

    override val size: Int get() = getIterable().count()

    override fun contains(element: Target): Boolean = getIterable().contains(element.entity)

    override fun iterator(): MutableIterator<Target> {
        return removingIterator(getIterable().map { XodusDatabase.wrap(entityType.java, it) }.iterator())
    }

    override fun add(element: Target): Boolean {
        if (contains(element)) return false
        com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics.createOneToMany(source.entity, name, oppositeName, element.entity)
        return true
    }

    /** A child taken out of its parent is deleted. */
    override fun remove(element: Target): Boolean {
        if (!contains(element)) return false
        element.delete()
        return true
    }

    override fun clear() {
        toList().forEach { remove(it) }
    }
}

/** The entities [source] links to by its directed link [name]. */
class DirectedDatabaseEntities<T : DatabaseEntity>(
        private val source: DatabaseEntity,
        private val name: String,
        private val type: KClass<out T>
) : AbstractMutableCollection<T>() {
    private val links get() = com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(source.entity, name)

    override val size: Int get() = links.count()
    override fun contains(element: T): Boolean = links.contains(element.entity)
    override fun iterator(): MutableIterator<T> {
        return removingIterator(links.map { XodusDatabase.wrap(type.java, it) }.iterator())
    }

    override fun add(element: T): Boolean {
        if (contains(element)) return false
        com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics.createToMany(source.entity, name, element.entity)
        return true
    }

    override fun remove(element: T): Boolean {
        if (!contains(element)) return false
        com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics.removeToMany(source.entity, name, element.entity)
        return true
    }
}

/** Whether [entity] is among [iterable] (the result of a query of this engine). */
fun QueryEngine.contains(iterable: Iterable<Entity>, entity: Entity): Boolean = iterable.contains(entity)

/** The transaction of the current thread. */
fun getSession(store: TransientEntityStore): TransientSessionImpl = store.threadSession ?: throw IllegalStateException("No transaction")

/** Iterates [items]; removing an item removes it from this collection. */
private fun <T> MutableCollection<T>.removingIterator(items: Iterator<T>): MutableIterator<T> = object : MutableIterator<T> {
    var last: T? = null
    override fun hasNext() = items.hasNext()
    override fun next() = items.next().also { last = it }
    override fun remove() {
        this@removingIterator.remove(last!!)
    }
}
