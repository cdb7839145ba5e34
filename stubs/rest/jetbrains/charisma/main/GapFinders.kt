// Stand-in for the YouTrack tracker's REST framework: finding gap entities by id, and delegates for gap entity properties.
package jetbrains.charisma.main

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** The entity of class [clazz] with the REST id [id], or null when there is none (or it is removed). */
fun <T : DatabaseEntity> findById(clazz: KClass<T>, id: String): T? =
        runCatching { XodusDatabase.findEntity(id) }.getOrNull()?.let { XodusDatabase.wrap(clazz.java, it) }

/** The stored entity a request-body entity names, if it exists and the reader may see it. */
fun <T : DatabaseEntity> findSecuredOrNull(entity: T): T? =
        runCatching { entity.find() }.getOrNull()?.takeIf { it !is Secured || it.canAccess() }

fun Class<out DatabaseEntity>.findSecuredByIdOrNull(id: String): DatabaseEntity? =
        findById(kotlin, id)?.takeIf { it !is Secured || it.canAccess() }

/** A stored nullable long property. */
fun Entity.long_nullable(): Delegate<Any?, Long?> = object : Delegate<Any?, Long?>() {
    override fun get(thisRef: Any?, property: KProperty<*>): Long? = (thisRef as DatabaseEntity).entity.getProperty(name(property)) as Long?

    override fun set(thisRef: Any?, property: KProperty<*>, value: Long?) {
        (thisRef as DatabaseEntity).entity.setProperty(name(property), value)
    }
}

/** A value that [load] sets (through the property) when it is first read while unset. */
class LazyLoadNullablePropertyDelegate<S>(private val load: (S) -> Unit) {
    private var value: Any? = null
    private var loading = false

    @Suppress("UNCHECKED_CAST")
    operator fun <T> getValue(thisRef: S, property: KProperty<*>): T? {
        if (value == null && !loading) {
            loading = true
            try {
                load(thisRef)
            } finally {
                loading = false
            }
        }
        return value as T?
    }

    operator fun <T> setValue(thisRef: S, property: KProperty<*>, value: T?) {
        this.value = value
    }
}

fun <S> S.lazyLoadNullablePropertyDelegate(load: (S) -> Unit) = LazyLoadNullablePropertyDelegate(load)
