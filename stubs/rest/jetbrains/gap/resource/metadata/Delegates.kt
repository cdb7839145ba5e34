// Stand-in for the YouTrack tracker's REST framework: the delegates behind gap entity properties.
package jetbrains.gap.resource.metadata

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** A gap entity whose properties are backed by delegates; [id] names it in JSON and in sub-resource paths. */
abstract class DelegateProvider<Self> : Entity() {
    abstract val id: String

    /** The delegate [create] makes (on first use), for a property that may be unset. */
    fun <T> doCreateNullableDelegate(create: () -> Delegate<in Self, T>): Delegate<Self, T> = WrappingDelegate(create)
}

class LinkMetaData(name: String? = null, resourceFactory: Any? = null) : MetaData<Any?, Any?>(name, resourceFactory) {
    constructor(factory: Any) : this(null, factory)
}

class PropertyMetaData(name: String?, resourceFactory: Any?) : MetaData<Any?, Any?>(name, resourceFactory)

/** A stored primitive property of a database entity. */
private class PrimitiveDelegate<T>(private val default: T) : Delegate<Any?, T>() {
    @Suppress("UNCHECKED_CAST")
    override fun get(thisRef: Any?, property: KProperty<*>): T =
            PrimitiveAssociationSemantics.get((thisRef as DatabaseEntity).entity, name(property), null) as T? ?: default

    override fun set(thisRef: Any?, property: KProperty<*>, value: T) {
        PrimitiveAssociationSemantics.set((thisRef as DatabaseEntity).entity, name(property), value as Comparable<*>?)
    }
}

fun Entity.string(): Delegate<Any?, String> = PrimitiveDelegate<String?>(null) as Delegate<Any?, String>

fun Entity.boolean(): Delegate<Any?, Boolean> = PrimitiveDelegate(false)

fun Entity.integer(): Delegate<Any?, Int> = PrimitiveDelegate(0)

/** Wraps the delegate [create] makes (once, on first use); a POJO's values bypass it. Declared in Kotlin: a property
 *  read through it gives what the delegate gives, null included, whatever the property's declared type. */
class WrappingDelegate<R, T>(private val create: () -> Delegate<in R, T>) : Delegate<R, T>() {
    val inner by lazy(LazyThreadSafetyMode.NONE) { create() }

    override fun getResourceFactory(): Any? = meta.resourceFactory ?: inner.resourceFactory

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        if ((thisRef as? Entity)?.gapProvided == null) return inner.getValue(thisRef, property)
        @Suppress("UNCHECKED_CAST")
        return pojoValue(thisRef as Entity, property) as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val provided = (thisRef as? Entity)?.gapProvided
        if (provided != null) provided[property.name] = value else inner.setValue(thisRef, property, value)
    }
}

/** A value computed by [compute] on every read (or once, when [caching]). */
internal class ComputedDelegate<T>(private val caching: Boolean, private val compute: () -> T, val editable: Boolean = false) : Delegate<Any?, T>() {
    private var cached: Any? = NONE

    @Suppress("UNCHECKED_CAST")
    override fun get(thisRef: Any?, property: KProperty<*>): T {
        if (!caching) return compute()
        if (cached === NONE) cached = compute()
        return cached as T
    }

    private object NONE
}

fun <S, T> S.delegate(create: () -> Delegate<in S, T>): WrappingDelegate<S, T> = WrappingDelegate(create)

fun <S, T> S.nullableDelegate(create: () -> Delegate<in S, T>): WrappingDelegate<S, T?> {
    @Suppress("UNCHECKED_CAST")
    return WrappingDelegate(create) as WrappingDelegate<S, T?>
}

/** A property only a request body carries. */
fun <S, T> S.nullableDelegate(): WrappingDelegate<S, T> = WrappingDelegate { object : Delegate<S, T>() {
    override fun get(thisRef: S, property: KProperty<*>): T? = null
} }

fun <T> Entity.readOnlyDelegate(compute: () -> T): Delegate<Any?, T> = ComputedDelegate(false, compute)

fun <T> Entity.readOnlyDelegate(factory: jetbrains.gap.resource.components.ReadOnlyResourceFactory<*, *>, compute: () -> T): Delegate<Any?, T> =
        readOnlyDelegate(compute).resource(factory)

fun <T> Entity.cachingReadOnlyDelegate(compute: () -> T): Delegate<Any?, T> = ComputedDelegate(true, compute)

/** A value that is changed in place: a request updates it through its updateFrom. */
fun <T> Entity.editableDelegate(compute: () -> T): Delegate<Any?, T> = ComputedDelegate(false, compute, true)

/** A collection property kept by [factory]'s collection. */
class OneWayDelegateImpl<S, T : Any>(
        private val factory: (S, String, KClass<out T>) -> MutableCollection<T>,
        private val clazz: KClass<T>,
        meta: LinkMetaData
) : CollectionDelegate<S, T>(meta) {
    private var made: MutableCollection<T>? = null

    /** [factory]'s collection, made once for the entity (a transient entity's collection keeps what is added). */
    override fun collection(thisRef: S, property: KProperty<*>): MutableCollection<T> = made ?: factory(thisRef, name(property), clazz).also { made = it }

    /** Drops the collection made: the next read makes it anew from what is stored. */
    fun forget() {
        made = null
    }
}
