// Stand-in for Xodus-DNQ (kotlinx.dnq.query): conditions of queries written with Xd properties, and comparisons of values in filter clauses.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.UnaryNot
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

/** The value of an Xd property of each entity tested by [test]. */
private class PropertyNode(private val property: KProperty1<*, *>, private val test: (Any?) -> Boolean) : NodeBase() {
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity): Boolean {
        val xd = entity.toXd<XdEntity>()
        // This stub reads the Kotlin property through its getter on each entity, in memory. Real
        // Xodus-DNQ instead turns the property into a condition on the stored db property, which
        // the entity store evaluates.
        return test((property as KProperty1<Any?, Any?>).get(xd))
    }
}

/** Matches no entity. */
object None : NodeBase() {
    override fun matches(entity: Entity) = false
}

@Suppress("UNCHECKED_CAST")
private fun compare(a: Any?, b: Any?): Int? = if (a == null || b == null) null else (a as Comparable<Any>).compareTo(b)

infix fun <R, T> KProperty1<R, T>.eq(value: T?): NodeBase = PropertyNode(this) { it == value }
infix fun <R, T> KProperty1<R, T>.ne(value: T?): NodeBase = PropertyNode(this) { it != value }
infix fun <R, T : Comparable<T>> KProperty1<R, T?>.lt(value: T): NodeBase = PropertyNode(this) { it != null && compare(it, value)!! < 0 }
infix fun <R, T : Comparable<T>> KProperty1<R, T?>.le(value: T): NodeBase = PropertyNode(this) { it != null && compare(it, value)!! <= 0 }
infix fun <R, T : Comparable<T>> KProperty1<R, T?>.gt(value: T): NodeBase = PropertyNode(this) { it != null && compare(it, value)!! > 0 }
infix fun <R, T : Comparable<T>> KProperty1<R, T?>.ge(value: T): NodeBase = PropertyNode(this) { it != null && compare(it, value)!! >= 0 }

/** The to-many property contains [entity]. */
infix fun KProperty1<*, *>.contains(entity: XdEntity?): NodeBase = PropertyNode(this) { entity != null && (it as XdQuery<*>).entityIterable.contains(entity.entity) }

@JvmName("eqProperty")
fun <R, T> eq(property: KProperty1<R, T>, value: T?): NodeBase = property eq value

@JvmName("neProperty")
fun <R, T> ne(property: KProperty1<R, T>, value: T?): NodeBase = property ne value

infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)
infix fun NodeBase.or(other: NodeBase): NodeBase = Or(this, other)

@JvmName("orNodes")
fun or(left: NodeBase, right: NodeBase): NodeBase = Or(left, right)

operator fun NodeBase.not(): NodeBase = UnaryNot(this)
