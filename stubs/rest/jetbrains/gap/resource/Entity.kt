// Stand-in for the YouTrack tracker's REST framework: the base of every entity served as JSON.
package jetbrains.gap.resource

import jetbrains.gap.resource.pojo.POJO
import javax.ws.rs.ForbiddenException
import javax.ws.rs.core.UriInfo
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * A gap entity: written as a JSON object with `id`, `$type` and the requested fields. An entity read from a request
 * body is a POJO: [gapProvided] holds the values it was sent with, and [provides] tells which ones.
 */
open class Entity : POJO {
    @JvmField
    var gapProvided: MutableMap<String, Any?>? = null

    val `$type`: String get() = javaClass.simpleName

    infix fun provides(property: KProperty<*>): Boolean = gapProvided?.containsKey(property.name) ?: true

    open fun updateFrom(that: Entity) {}
}

/** An entity with access rules: the framework checks them when it serves or changes the entity. */
interface Secured {
    fun canAccess(): Boolean = true
    fun canUpdate(): Boolean = true
    fun canUpdateProperty(property: kotlin.reflect.KProperty1<*, *>): Boolean = canUpdate()
    fun assertAccess() {
        if (!canAccess()) throw ForbiddenException()
    }
    fun assertUpdateAccess() {
        if (!canUpdate()) throw ForbiddenException()
    }
}

/** Marks the classes that serve gap entities (root resources and sub-resources). */
interface Resource<T>

val rootSecurityFilter: (Any) -> Boolean = { it !is Secured || it.canAccess() }

fun <P> childSecurityFilter(): (P, Any?) -> Boolean = { _, value -> value !is Secured || value.canAccess() }

operator fun UriInfo.get(name: String): String? = queryParameters.getFirst(name)

/** Copies [property] from [that] when [that] provides it, checking the right to change it. */
fun <T, V> apply(self: T, that: Entity, property: KMutableProperty1<T, V>) {
    @Suppress("UNCHECKED_CAST")
    if (that provides property) setChecked(self, property, property.get(that as T))
}

fun <T : Entity, V> T.apply(that: Entity, property: KMutableProperty1<T, V>) = apply(this, that, property)

/** Sets [property] to [getter] applied to [that] when [that] provides it. */
fun <T : Entity, V> T.apply(that: Entity, property: KMutableProperty1<T, V>, getter: (T) -> V) {
    @Suppress("UNCHECKED_CAST")
    if (that provides property) setChecked(this, property, getter(that as T))
}

/** Makes the collection [property] hold exactly the elements [getter] gives for [that], when [that] provides it. */
fun <T : Entity, V> T.applyCollection(that: Entity, property: KMutableProperty1<T, out Collection<V>?>, getter: (T) -> Iterable<V>) =
        applyCollection(this, that, property, getter)

@JvmName("applyCollectionTo")
fun <T : Entity, V> applyCollection(self: T, that: Entity, property: KMutableProperty1<T, out Collection<V>?>, getter: (T) -> Iterable<V>) {
    if (!(that provides property)) return
    checkUpdate(self, property)
    @Suppress("UNCHECKED_CAST")
    val wanted = getter(that as T).toList()
    @Suppress("UNCHECKED_CAST")
    val current = property.get(self) as MutableCollection<V>
    current.filter { it !in wanted }.forEach { current.remove(it) }
    wanted.filter { it !in current }.forEach { current.add(it) }
}

private fun <T, V> setChecked(self: T, property: KMutableProperty1<T, V>, value: V) {
    checkUpdate(self, property)
    property.set(self, value)
}

private fun checkUpdate(self: Any?, property: kotlin.reflect.KProperty1<*, *>) {
    if (self is Secured && !self.canUpdateProperty(property)) throw ForbiddenException()
}
