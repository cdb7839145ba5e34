// Stand-in for Xodus-DNQ (kotlinx.dnq.query): queries of Xd entities, lazy and evaluated over the stored data at each use.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

interface XdQuery<out T : XdEntity> {
    val entityIterable: Iterable<Entity>
}

internal class XdQueryImpl<out T : XdEntity>(override val entityIterable: Iterable<Entity>) : XdQuery<T>

/** The entities of a to-many link; adding and removing keeps the link's opposite end in step. */
class XdMutableQuery<T : XdEntity> internal constructor(
        override val entityIterable: Iterable<Entity>,
        private val onAdd: (Entity) -> Unit,
        private val onRemove: (Entity) -> Unit
) : XdQuery<T> {
    fun add(entity: T) = onAdd(entity.entity)
    fun remove(entity: T) = onRemove(entity.entity)
}

private fun <T : XdEntity> XdQuery<*>.derive(op: (Sequence<Entity>) -> Sequence<Entity>): XdQuery<T> {
    val source = entityIterable
    return XdQueryImpl(EntityIterableBase(source as? EntityIterableBase) { op(source.asSequence()) })
}

private fun XdQuery<*>.ids() = entityIterable.toHashSet()

/** The receiver of filter clauses: compares values, `filter { it.name eq name }`. */
object FilteringContext {
    // These comparisons just return the Boolean result for the values at hand, so this stub runs
    // the clause once per entity. Real Xodus-DNQ's filtering context instead records each
    // comparison as a node of a database query.
    infix fun <T> T.eq(value: T?): Boolean = this == value
    infix fun <T> T.ne(value: T?): Boolean = this != value
}

infix fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { node.evaluate(it) }

@JvmName("queryByNode")
fun <T : XdEntity> query(source: XdQuery<T>, node: NodeBase): XdQuery<T> = source.query(node)

fun <T : XdEntity> XdQuery<T>.query(clause: FilteringContext.(T) -> Boolean): XdQuery<T> = filter(clause)

/** The entities for which [clause], evaluated on each of them, is true. */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
        derive { s -> s.filter { FilteringContext.clause(it.toXd()) } }

fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>): XdQuery<T> = derive { s -> other.ids().let { ex -> s.filter { it !in ex } } }

fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> = derive { s -> s.filter { it != entity.entity } }

infix fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> = derive { s -> other.ids().let { o -> s.filter { it in o } } }

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.sortedBy(property: (T) -> Comparable<*>?, asc: Boolean = true): XdQuery<T> = derive { s ->
    val order = Comparator<Entity> { a, b -> compareValues(property(a.toXd()) as Comparable<Any>?, property(b.toXd()) as Comparable<Any>?) }
    s.sortedWith(if (asc) order else order.reversed())
}

fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { it.take(n) }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(mapper: (S) -> T?): XdQuery<T> =
        derive { s -> s.mapNotNull { mapper(it.toXd())?.entity }.distinct() }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(mapper: (S) -> XdQuery<T>): XdQuery<T> =
        derive { s -> s.flatMap { mapper(it.toXd()).entityIterable.asSequence() }.distinct() }

/** The entities linked by the db link [linkName] from the entities of the query. */
fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(linkName: String, entityType: XdEntityType<T>): XdQuery<T> =
        derive { s -> s.flatMap { (it as com.jetbrains.teamsys.dnq.database.TransientEntityImpl).links(linkName) }.distinct() }

fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.count()

val XdQuery<*>.isEmpty: Boolean get() = entityIterable.none()

val XdQuery<*>.isNotEmpty: Boolean
    @JvmName("isNotEmptyProperty") get() = entityIterable.any()

fun XdQuery<*>.isNotEmpty(): Boolean = entityIterable.any()

fun <T : XdEntity> XdQuery<T>.first(): T = entityIterable.first().toXd()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = entityIterable.firstOrNull()?.toXd()

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()

fun <T : XdEntity> XdQuery<T>.any(clause: FilteringContext.(T) -> Boolean): Boolean = asSequence().any { FilteringContext.clause(it) }

operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean =
        entity != null && ((entityIterable as? EntityIterableBase)?.contains(entity.entity) ?: (entity.entity in entityIterable))

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { it.toXd<T>() }

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()

operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.forEach { add(it) }

/**
 * The entityType argument is ignored in this stub, and the query carries no type. Real Xodus-DNQ
 * queries keep the entity type they were built with.
 */
fun <T : XdEntity> Iterable<Entity?>.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
        XdQueryImpl(EntityIterableBase(this as? EntityIterableBase) { this.asSequence().filterNotNull() })

fun <T : XdEntity> XdQuery<*>.asQuery(): XdQuery<T> = XdQueryImpl(entityIterable)

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(EntityIterableBase.EMPTY)

@JvmName("emptyQueryOf")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()

fun <T : XdEntity> XdEntityType<T>.queryOf(vararg entities: T?): XdQuery<T> = queryOf(this, *entities)

@JvmName("queryOfType")
fun <T : XdEntity> queryOf(entityType: XdEntityType<T>, vararg entities: T?): XdQuery<T> =
        XdQueryImpl(EntityIterableBase(null) { entities.asSequence().mapNotNull { it?.entity } })
