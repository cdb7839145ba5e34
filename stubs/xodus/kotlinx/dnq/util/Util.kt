// Stand-in for Xodus-DNQ (kotlinx.dnq.util): entity types of Xd classes, db names of Xd properties, change tracking of Xd entities.
package kotlinx.dnq.util

import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdField
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.asQuery
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** Makes the delegate once, for properties declared outside the Xd class (extension properties). */
class XdPropertyCachedProvider<R : XdEntity, T>(factory: () -> XdField<R, T>) {
    private val delegate by lazy(factory)

    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>) = apply { delegate.register(thisRef, property) }

    operator fun getValue(thisRef: R, property: KProperty<*>): T = delegate.getValue(thisRef, property)

    operator fun setValue(thisRef: R, property: KProperty<*>, value: T) = delegate.setValue(thisRef, property, value)
}

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T>
    get() = XdModel.companionOf(java) as XdEntityType<T>? ?: throw IllegalArgumentException("$this has no entity type")

fun KProperty<*>.getDBName(entityType: XdEntityType<*>? = null): String = XdModel.dbName(this, entityType?.entityType)

infix fun XdEntity.hasChanges(property: KProperty<*>): Boolean =
        EntityOperations.hasChanges(entity as TransientEntity, XdModel.dbName(property, entity.type))

fun <R : XdEntity, T : XdEntity> R.getAddedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> =
        linkChanges(XdModel.dbName(property, entity.type), added = true).asQuery()

fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> =
        linkChanges(XdModel.dbName(property, entity.type), added = false).asQuery()

fun XdEntity.getRemovedLinks(linkName: String): List<Entity> = linkChanges(linkName, added = false).entityIterable.toList()

/** The value of the property, or null when it can't be read (e.g. a required property not set yet). */
fun <R : XdEntity, T> R.getSafe(property: KProperty1<R, T>): T? = runCatching { property.get(this) }.getOrNull()

/** The entities linked by [linkName] now and not before the session's changes (or the reverse). */
private fun XdEntity.linkChanges(linkName: String, added: Boolean): XdQuery<XdEntity> {
    val e = entity as TransientEntityImpl
    return XdQueryImpl(EntityIterableBase(null) {
        val before = e.base?.links?.get(linkName).orEmpty()
        val now = e.current?.links?.get(linkName).orEmpty()
        (if (added) now - before else before - now).asSequence().map { e.owner.entity(it) }
    })
}
