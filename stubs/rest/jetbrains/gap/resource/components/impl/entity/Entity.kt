// Stand-in for the YouTrack tracker's REST framework: resources over child entities and entity collections.
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.EntityCreator
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusEntityCreator
import jetbrains.youtrack.gaprest.db.resource.XodusEntityDeleter
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.create
import jetbrains.youtrack.gaprest.json.GapJson
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.jvmErasure

// Members of these classes are prefixed "gap": subclasses declare their own parent/property/meta/element.

internal fun assertUpdate(entity: Any?) {
    if (entity is Secured) entity.assertUpdateAccess()
}

/** The element class of a collection property. */
internal fun elementClass(property: KProperty1<*, *>): Class<*> =
        property.returnType.arguments.firstOrNull()?.type?.jvmErasure?.java ?: Entity::class.java

/** GET: the elements of a collection property; POST: adds a new one made from the body (by [EntityCreator.doApply] when
 *  the resource is one, else by [doCreate]); `{id}`: one of them. */
abstract class ChildEntitySequenceResource<P, C : Entity>(
        val gapParent: Entity,
        val gapProperty: KMutableProperty1<P, out Collection<C>?>,
        val gapMeta: MetaData<P, *>
) {
    @Suppress("UNCHECKED_CAST")
    protected val gapCollection: MutableCollection<C>
        get() = gapProperty.get(gapParent as P) as MutableCollection<C>

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getAll(): List<C> = gapCollection.filter { it !is Secured || it.canAccess() }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun post(body: Entity): Entity {
        assertUpdate(gapParent)
        @Suppress("UNCHECKED_CAST")
        val entity = body.adapt(elementClass(gapProperty)) as C
        val size = gapCollection.size
        @Suppress("UNCHECKED_CAST")
        return (this as? EntityCreator<C>)?.doApply(entity) ?: doCreate(entity).also { if (gapCollection.size == size) gapCollection.add(it) }
    }

    @Path("{id}")
    fun getElement(@PathParam("id") id: String): Any =
            getElementResource(gapCollection.firstOrNull { GapJson.read(it, "id") == id } ?: throw NotFoundException())

    /** A new element made from [entity] (the request adds what this gives to the collection, unless this added it). */
    open fun doCreate(entity: C): C = entity.create().also { gapCollection.add(it) }

    open fun doDelete(entity: C) {
        gapCollection.remove(entity)
    }

    open fun getElementResource(element: C): Any = ChildEntitySequenceElementResource(element, this, gapMeta)
}

/** One element of a collection property: GET, POST changes, DELETE; `{path}`: its properties. */
open class ChildEntitySequenceElementResource<P, C : Entity>(
        val gapElement: C,
        val resource: ChildEntitySequenceResource<P, C>,
        val gapMeta: MetaData<P, *>
) : EntityUpdater<C>, EntityRemover<C>, DelegateBasedSubResourceGetter<C> {
    override val baseType: KClass<out C> get() = gapElement::class

    override fun doGet(): C? = gapElement

    override fun getEntity(): Entity = super<EntityUpdater>.getEntity()

    override fun doApply(entity: C): C {
        assertUpdate(gapElement)
        gapElement.updateFrom(entity)
        return gapElement
    }

    override fun assertDeleteAccess() = assertUpdate(resource.gapParent)

    override fun doDelete(): C? {
        resource.doDelete(gapElement)
        return null
    }
}

/**
 * The single child in a property of [gapParent]: GET, POST changes, PUT, DELETE; `{path}`: its properties. A resource
 * that is an [XodusEntityCreator] makes the child a POST (or PUT) brings when there is none or it is of another type,
 * one that is an [XodusEntityDeleter] deletes the child it replaces or removes.
 */
open class ChildEntity<P, C : Entity>(
        val gapParent: Entity,
        val gapProperty: KMutableProperty1<P, C?>,
        val gapMeta: MetaData<P, C>
) : EntityUpdater<C>, EntityReplacer<C>, EntityRemover<C>, DelegateBasedSubResourceGetter<C> {
    @Suppress("UNCHECKED_CAST")
    override val baseType: KClass<out C> get() = gapProperty.returnType.jvmErasure as KClass<out C>

    @Suppress("UNCHECKED_CAST")
    override fun doGet(): C? = gapProperty.get(gapParent as P)

    override fun getEntity(): Entity = super<EntityUpdater>.getEntity()

    override fun doApply(entity: C): C {
        val value = doGet()
        if (this is XodusEntityCreator<*> && value?.javaClass != GapJson.sourceClass(entity)) return doSet(entity)!!
        value ?: throw NotFoundException()
        assertUpdate(value)
        value.updateFrom(entity)
        return value
    }

    @Suppress("UNCHECKED_CAST")
    override fun doSet(value: C?): C? {
        assertUpdate(gapParent)
        val creator = this as? XodusEntityCreator<DatabaseEntity>
        if (value != null && creator == null) return null
        doGet()?.let { old -> (this as? XodusEntityDeleter<DatabaseEntity>)?.doDelete(old as DatabaseEntity) ?: gapProperty.set(gapParent as P, null) }
        if (value == null) return null
        val created = creator!!.create(GapJson.sourceClass(value) as Class<DatabaseEntity>) as C
        gapProperty.set(gapParent as P, created)
        created.updateFrom(value)
        return created
    }
}

/** An element of a root sequence: GET, POST changes, DELETE. */
open class RootSequenceElementResource<T : DatabaseEntity>(val gapElement: T, val resource: XodusRootEntitySequenceResource) :
        EntityUpdater<T>, EntityRemover<T> {
    override val baseType: KClass<out T> get() = gapElement::class

    override fun doGet(): T? = gapElement

    override fun getEntity(): Entity = super.getEntity()

    override fun doApply(entity: T): T {
        resource.assertUpdateAccess()
        assertUpdate(gapElement)
        gapElement.updateFrom(entity)
        return gapElement
    }

    override fun doDelete(): T? {
        resource.assertUpdateAccess()
        assertUpdate(gapElement)
        gapElement.delete()
        return null
    }
}
