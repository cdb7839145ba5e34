// Stand-in for the YouTrack tracker's REST framework: finding, creating and saving gap entities over the store.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.EnumEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable as xdAsIterable
import kotlinx.dnq.toXd
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlin.reflect.KMutableProperty1

/** A gap entity whose stored entity is an Xodus-DNQ entity. */
abstract class XdDatabaseEntity : DatabaseEntity() {
    open val xdEntity: XdEntity get() = entity.toXd()
}

/** The stored entity a request-body entity names by its id (the entity itself when it is stored); one the reader may
 *  not see is not found. */
fun <T : DatabaseEntity> T.find(): T = findAny().also { if (!isStored && it is Secured && !it.canAccess()) throw NotFoundException("No ${javaClass.simpleName} $id") }

private fun <T : DatabaseEntity> T.findAny(): T {
    if (isStored) return this
    if (this is EnumEntity && !provides(DatabaseEntity::id)) {
        return XodusDatabase.wrap(javaClass, QueryOperations.query(null, XodusDatabase.typeName(javaClass), PropertyEqual("__ENUM_CONST_NAME__", name))
                .firstOrNull() ?: throw BadRequestException("No ${javaClass.simpleName} $name"))
    }
    if (id.isEmpty()) throw javax.ws.rs.BadRequestException("${javaClass.simpleName} without id")
    val found = XodusDatabase.findEntity(id)
    // an id of an entity of another type is not found
    val type = XodusDatabase.typeName(javaClass)
    if (kotlinx.dnq.XdModel.isRegistered(type) && !transientEntityStore.isA(found.type, type)) throw NotFoundException("No ${javaClass.simpleName} $id")
    return XodusDatabase.wrap(javaClass, found)
}

@JvmName("findStored")
fun <T : DatabaseEntity> find(entity: T): T = entity.find()

/** The stored entity, then the reader's right to see it. */
fun <T : DatabaseEntity> T.findSecured(): T = findAny().also {
    if (it is Secured && !it.canAccess()) throw ForbiddenException()
}

/** A new stored entity of this one's class, with the values this request-body entity provides. */
fun <T : jetbrains.gap.resource.Entity> T.create(): T {
    @Suppress("UNCHECKED_CAST")
    val created = if (this is DatabaseEntity) XodusDatabase.create(javaClass as Class<DatabaseEntity>) as T
    else javaClass.getDeclaredConstructor().newInstance()
    created.updateFrom(this)
    return created
}

/** The stored entity for this request-body entity: the one it names by id, updated, or a new one. */
fun DatabaseEntity.save(): DatabaseEntity =
        if (provides(DatabaseEntity::id)) find().also { it.updateFrom(this) } else create()

@JvmName("saveEntity")
fun save(entity: DatabaseEntity): DatabaseEntity = entity.save()

/** A new stored child of [parent] ([property] is the child's link to it) with this entity's values. */
fun <C : DatabaseEntity, P : DatabaseEntity> C.saveChild(parent: P, property: KMutableProperty1<C, P?>): C {
    val created = XodusDatabase.create(javaClass)
    property.set(created, parent)
    created.updateFrom(this)
    return created
}

@JvmName("saveChildOf")
fun <C : DatabaseEntity, P : DatabaseEntity> saveChild(child: C, parent: P, property: KMutableProperty1<C, P?>): C = child.saveChild(parent, property)

/** Sets the link [property] to the stored entity [that] names, when [that] provides it. */
fun <T : DatabaseEntity> T.applyLink(that: jetbrains.gap.resource.Entity, property: KMutableProperty1<T, out DatabaseEntity?>) {
    if (!(that provides property)) return
    if (this is Secured && !canUpdateProperty(property)) throw ForbiddenException()
    @Suppress("UNCHECKED_CAST")
    val value = (property as KMutableProperty1<T, DatabaseEntity?>).get(that as T)?.findSecured()
    property.set(this, value)
}

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = xdAsIterable()

@JvmName("iterableOf")
fun <T : XdEntity> asIterable(query: XdQuery<T>): Iterable<T> = query.asIterable()

/** A stored entity for an Xodus-DNQ one (other values stay as they are). */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.fromXdEntity(): T = (if (this is XdEntity) entity else this) as T

@JvmName("fromXdEntityValue")
fun <T> fromXdEntity(value: Any?): T = value.fromXdEntity()

/** An Xodus-DNQ entity for a stored one (other values stay as they are). */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.toXdEntity(): T = (if (this is Entity) toXd<XdEntity>() else this) as T
