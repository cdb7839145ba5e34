// Stand-in for the YouTrack tracker's REST framework: delegates over the links and properties of stored entities.
package jetbrains.youtrack.gaprest.db.helpers

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.CollectionDelegate
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.DirectedDatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.json.GapJson
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

private val Any?.stored get() = (this as DatabaseEntity).entity

/** A directed to-one link; the linked entity is served as the subclass of [clazz] its type names, if there is one. */
open class DirectedWrapper<S, T : DatabaseEntity>(private val clazz: Class<T>, meta: LinkMetaData) : Delegate<S, T>(meta) {
    fun getRawValue(property: KProperty<*>, thisRef: S): Entity? = AssociationSemantics.getToOne(thisRef.stored, name(property))

    @Suppress("UNCHECKED_CAST")
    override fun get(thisRef: S, property: KProperty<*>): T? =
            getRawValue(property, thisRef)?.let { XodusDatabase.wrap((GapJson.resolve(clazz, it.type) ?: clazz) as Class<T>, it) }

    override fun set(thisRef: S, property: KProperty<*>, value: T?) {
        DirectedAssociationSemantics.setToOne(thisRef.stored, name(property), value?.entity)
    }
}

/** The single child of an aggregation; the child's link back is [property]. */
open class ChildWrapper<S, T : DatabaseEntity>(private val clazz: Class<T>, private val property: KProperty1<T, S?>, meta: LinkMetaData) : Delegate<S, T>(meta) {
    fun getRawValue(property: KProperty<*>, thisRef: S): Entity? = AssociationSemantics.getToOne(thisRef.stored, name(property))

    override fun get(thisRef: S, property: KProperty<*>): T? = getRawValue(property, thisRef)?.let { XodusDatabase.wrap(clazz, it) }

    override fun set(thisRef: S, property: KProperty<*>, value: T?) {
        AggregationAssociationSemantics.setOneToOne(thisRef.stored, name(property), this.property.name, value?.entity)
    }
}

/** The parent of a single child; [parentProperty] is the parent's link to it. */
open class ParentWrapper<S, P : DatabaseEntity>(private val clazz: Class<P>, private val parentProperty: KProperty1<P, *>) : Delegate<S, P>() {
    override fun get(thisRef: S, property: KProperty<*>): P? =
            AssociationSemantics.getToOne(thisRef.stored, name(property))?.let { XodusDatabase.wrap(clazz, it) }

    override fun set(thisRef: S, property: KProperty<*>, value: P?) {
        AggregationAssociationSemantics.setOneToOne(value?.entity, parentProperty.name, name(property), thisRef.stored)
    }
}

/** The parent of one of many children; [parentProperty] is the parent's collection of them. */
open class ParentManyWrapper<S, P : DatabaseEntity>(private val clazz: Class<P>, private val parentProperty: KProperty1<P, *>) : Delegate<S, P>() {
    override fun get(thisRef: S, property: KProperty<*>): P? =
            AssociationSemantics.getToOne(thisRef.stored, name(property))?.let { XodusDatabase.wrap(clazz, it) }

    override fun set(thisRef: S, property: KProperty<*>, value: P?) {
        AggregationAssociationSemantics.setManyToOne(value?.entity, linkName(value, parentProperty), name(property), thisRef.stored)
    }
}

/** A one-to-one link kept on both ends; the other end is named [oppositeName]. */
open class BidirWrapper<S, T : DatabaseEntity>(private val clazz: Class<T>, private val oppositeName: String, meta: LinkMetaData) : Delegate<S, T>(meta) {
    override fun get(thisRef: S, property: KProperty<*>): T? =
            AssociationSemantics.getToOne(thisRef.stored, name(property))?.let { XodusDatabase.wrap(clazz, it) }

    override fun set(thisRef: S, property: KProperty<*>, value: T?) {
        UndirectedAssociationSemantics.setOneToOne(thisRef.stored, name(property), oppositeName, value?.entity)
    }
}

/** A stored boolean property (false when unset). */
open class BooleanWrapper<S>(meta: PropertyMetaData) : Delegate<S, Boolean>(meta) {
    override fun get(thisRef: S, property: KProperty<*>): Boolean =
            PrimitiveAssociationSemantics.get(thisRef.stored, name(property), null) as Boolean? ?: false

    override fun set(thisRef: S, property: KProperty<*>, value: Boolean) {
        PrimitiveAssociationSemantics.set(thisRef.stored, name(property), value)
    }
}

/** A collection made by [factory] for the stored link (see child_collection and bidir_collection). */
private class FactoryCollectionDelegate<S, T : DatabaseEntity>(
        private val clazz: KClass<T>,
        private val oppositeName: String,
        private val factory: (S, String, String, KClass<out T>) -> Collection<T>?
) : CollectionDelegate<S, T>(LinkMetaData()) {
    override fun collection(thisRef: S, property: KProperty<*>): MutableCollection<T> {
        @Suppress("UNCHECKED_CAST")
        return factory(thisRef, name(property), oppositeName, clazz) as MutableCollection<T>
    }
}

private class DirectedManyDelegate<T : DatabaseEntity>(private val clazz: KClass<T>) : CollectionDelegate<Any?, T>(LinkMetaData()) {
    override fun collection(thisRef: Any?, property: KProperty<*>): MutableCollection<T> =
            DirectedDatabaseEntities(thisRef as DatabaseEntity, name(property), clazz)
}

fun <T : DatabaseEntity> DatabaseEntity.directed(clazz: KClass<T>): Delegate<Any?, T> = DirectedWrapper(clazz.java, LinkMetaData())

inline fun <reified T : DatabaseEntity> DatabaseEntity.directed(): Delegate<Any?, T> = directed(T::class)

inline fun <reified T : DatabaseEntity> DatabaseEntity.directed_enum(): Delegate<Any?, T> = directed(T::class)

fun <T : DatabaseEntity> DatabaseEntity.directed_many(clazz: KClass<T>): CollectionDelegate<Any?, T> = DirectedManyDelegate(clazz)

/** The children of an aggregation; [property] (stored as [name]) is the child's link back. */
fun <T : DatabaseEntity> DatabaseEntity.child_many(clazz: KClass<T>, property: KProperty1<in T, *>, name: String = property.name): CollectionDelegate<Any?, T> =
        child_collection<DatabaseEntity, T>(clazz, name) { source, linkName, oppositeName, type -> ChildDatabaseEntities(source, linkName, oppositeName, type) }
                as CollectionDelegate<Any?, T>

fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.child_collection(
        clazz: KClass<Target>, name: String, factory: (Self, String, String, KClass<out Target>) -> Collection<Target>?
): CollectionDelegate<Self, Target> = FactoryCollectionDelegate(clazz, name, factory)

fun <S : DatabaseEntity, T : DatabaseEntity> S.bidir_collection(
        clazz: KClass<T>, oppositeName: String, factory: (S, String, String, KClass<out T>) -> Collection<T>?
): CollectionDelegate<S, T> = FactoryCollectionDelegate(clazz, oppositeName, factory)

fun <P, C : DatabaseEntity> child_wrapper(clazz: Class<C>, property: KProperty1<C, P?>): Delegate<P, C> = ChildWrapper(clazz, property, LinkMetaData())

fun <C, P : DatabaseEntity> parent_wrapper(clazz: Class<P>, property: KProperty1<P, *>): Delegate<C, P> = ParentWrapper(clazz, property)

fun <C, P : DatabaseEntity> parent_many_wrapper(clazz: Class<P>, property: KProperty1<P, *>): Delegate<C, P> = ParentManyWrapper(clazz, property)

inline fun <reified P : DatabaseEntity> DatabaseEntity.parent_many(property: KProperty1<P, *>): Delegate<Any?, P> =
        ParentManyWrapper(P::class.java, property)

/** The gap entity of class [T] over this stored entity. */
inline fun <reified T : DatabaseEntity> Entity?.kt(): T? = this?.let { XodusDatabase.wrap(T::class.java, it) }

/** The stored name of [property] on [owner]: the name its delegate is stored under. */
fun linkName(owner: Any?, property: KProperty1<*, *>): String =
        (owner?.let { jetbrains.youtrack.gaprest.json.GapJson.delegateOf(it, property.name) })?.name(property) ?: property.name
