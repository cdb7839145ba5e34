// Stand-in for Xodus-DNQ (kotlinx.dnq): property and link delegates of the Xd classes.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.association.Links
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.FieldMeta
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import java.io.InputStream
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** A delegate of a stored field; providing it records the field in the model metadata. */
abstract class XdField<R : XdEntity, T>(private val dbName: String?, internal val required: Boolean) : ReadWriteProperty<R, T> {
    operator fun provideDelegate(thisRef: R?, property: KProperty<*>): XdField<R, T> = apply { register(thisRef, property) }

    internal fun register(thisRef: Any?, property: KProperty<*>) = XdModel.registerField(thisRef, property, name(property), meta())

    internal open fun meta() = FieldMeta(required)

    internal fun name(property: KProperty<*>) = dbName ?: property.name
}

class XdProperty<R : XdEntity, T>(dbName: String?, required: Boolean, private val default: T?) : XdField<R, T>(dbName, required) {
    /** A property with a default value always has one. */
    override fun meta() = FieldMeta(required && default == null)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = (thisRef.entity.getProperty(name(property)) ?: default) as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        PrimitiveAssociationSemantics.set(thisRef.entity, name(property), value)
    }
}

class XdBlobProperty<R : XdEntity>(dbName: String?) : XdField<R, InputStream?>(dbName, false) {
    override fun getValue(thisRef: R, property: KProperty<*>) = PrimitiveAssociationSemantics.getBlob(thisRef.entity, name(property))

    override fun setValue(thisRef: R, property: KProperty<*>, value: InputStream?) =
            PrimitiveAssociationSemantics.setBlob(thisRef.entity, name(property), value)
}

/**
 * A link to entities of type T. Its opposite end, if any, is [oppositeField] (or the db name [dbOppositeName]) and is
 * kept in step; [oppositeMany] says whether that end is to-many (null: as the opposite property's type says).
 * [children] marks the parent's end of a parent-child link: children are removed with their parent.
 */
abstract class XdLink<R : XdEntity, T : XdEntity, V>(
        dbName: String?,
        required: Boolean,
        private val oppositeField: KProperty1<*, *>?,
        private val dbOppositeName: String?,
        private val oppositeMany: Boolean?,
        private val children: Boolean,
        private val onDelete: OnDeletePolicy?,
        private val onTargetDelete: OnDeletePolicy?
) : XdField<R, V>(dbName, required) {
    internal val opposite: String? by lazy { dbOppositeName ?: oppositeField?.let { XdModel.dbName(it) } }

    internal val isOppositeMany: Boolean by lazy {
        oppositeMany ?: runCatching {
            XdQuery::class.java.isAssignableFrom((oppositeField!!.returnType.classifier as KClass<*>).java)
        }.getOrDefault(false)
    }

    override fun meta() = FieldMeta(required, true, children, onDelete, onTargetDelete, opposite = { opposite })
}

open class XdToOneLink<R : XdEntity, T : XdEntity, V : T?>(
        dbName: String?, required: Boolean, oppositeField: KProperty1<*, *>?, dbOppositeName: String?, oppositeMany: Boolean?,
        children: Boolean, onDelete: OnDeletePolicy?, onTargetDelete: OnDeletePolicy?
) : XdLink<R, T, V>(dbName, required, oppositeField, dbOppositeName, oppositeMany, children, onDelete, onTargetDelete) {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V =
            (thisRef.entity as TransientEntityImpl).getLink(name(property))?.toXd<T>() as V

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) =
            Links.setToOne(thisRef.entity, name(property), value?.entity, opposite, isOppositeMany)
}

open class XdToManyLink<R : XdEntity, T : XdEntity>(
        dbName: String?, required: Boolean, oppositeField: KProperty1<*, *>?, dbOppositeName: String?, oppositeMany: Boolean?,
        children: Boolean, onDelete: OnDeletePolicy?, onTargetDelete: OnDeletePolicy?
) : XdLink<R, T, XdMutableQuery<T>>(dbName, required, oppositeField, dbOppositeName, oppositeMany, children, onDelete, onTargetDelete) {
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> {
        val owner = thisRef.entity as TransientEntityImpl
        val name = name(property)
        return XdMutableQuery(object : EntityIterableBase(null, { owner.links(name) }) {
                    override fun contains(entity: Entity) = owner.hasLink(name, entity)
                },
                onAdd = { Links.add(owner, name, it, opposite, isOppositeMany) },
                onRemove = { Links.remove(owner, name, it, opposite) })
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: XdMutableQuery<T>) = throw UnsupportedOperationException()
}

fun <R : XdEntity> xdStringProp(dbName: String? = null) = XdProperty<R, String?>(dbName, false, null)
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null) = XdProperty<R, String>(dbName, true, null)
fun <R : XdEntity> xdIntProp(dbName: String? = null) = XdProperty<R, Int>(dbName, false, 0)
/**
 * Because the default 0 is not null, meta() drops the required flag, so this stub never checks
 * that the property was set. Xodus-DNQ checks required properties at flush.
 */
fun <R : XdEntity> xdRequiredIntProp(dbName: String? = null) = XdProperty<R, Int>(dbName, true, 0)
fun <R : XdEntity> xdLongProp(dbName: String? = null) = XdProperty<R, Long>(dbName, false, 0L)
fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) = XdProperty<R, Long?>(dbName, false, null)
fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = XdProperty<R, Boolean>(dbName, false, false)
fun <R : XdEntity> xdBlobProp(dbName: String? = null) = XdBlobProperty<R>(dbName)

/**
 * In this stub, as in xdLink1 and xdLink0_N below, entityType is ignored and both policies default
 * to null, which the session treats as clear. Xodus-DNQ records the target type and defaults both
 * policies to FAIL.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                         onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdToOneLink<R, T, T?>(dbPropertyName, false, null, null, null, false, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                       onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdToOneLink<R, T, T>(dbPropertyName, true, null, null, null, false, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1(oppositeLink: KProperty1<in T, *>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                       onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdToOneLink<R, T, T>(dbPropertyName, true, oppositeLink, dbOppositePropertyName, null, false, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                         onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdToManyLink<R, T>(dbPropertyName, false, null, null, null, false, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(oppositeLink: KProperty1<in T, *>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                         onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdToManyLink<R, T>(dbPropertyName, false, oppositeLink, dbOppositePropertyName, null, false, onDelete, onTargetDelete)

/** The child's end of a parent-child link. */
fun <R : XdEntity, T : XdEntity> xdParent(oppositeLink: KProperty1<in T, *>) =
        object : XdToOneLink<R, T, T>(null, true, oppositeLink, null, null, false, null, null) {
            override fun meta() = super.meta().copy(parent = true)
        }

fun <R : XdEntity, T : XdEntity> xdChild0_1(oppositeLink: KProperty1<in T, *>) =
        XdToOneLink<R, T, T?>(null, false, oppositeLink, null, false, true, null, null)

fun <R : XdEntity, T : XdEntity> xdChild1(oppositeLink: KProperty1<in T, *>) =
        XdToOneLink<R, T, T>(null, true, oppositeLink, null, false, true, null, null)

fun <R : XdEntity, T : XdEntity> xdChildren0_N(oppositeLink: KProperty1<in T, *>) =
        XdToManyLink<R, T>(null, false, oppositeLink, null, false, true, null, null)

fun <R : XdEntity, T : XdEntity> xdChildren1_N(oppositeLink: KProperty1<in T, *>) =
        XdToManyLink<R, T>(null, true, oppositeLink, null, false, true, null, null)
