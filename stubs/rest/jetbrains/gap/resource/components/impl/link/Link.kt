// Stand-in for the YouTrack tracker's REST framework: resources over collections of links to existing entities.
package jetbrains.gap.resource.components.impl.link

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.gaprest.json.GapJson
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.jvmErasure

// Members of these classes are prefixed "gap": subclasses declare their own parent/property/meta/element.

/** GET: the linked entities; POST: links the existing entity the body names by id; `{id}`: one of them. */
open class ChildLinkSequenceResource<P, T : Entity>(
        val gapEntity: Entity,
        val gapProperty: KProperty1<P, Collection<T>>,
        val gapMeta: MetaData<P, Collection<T>>
) {
    @Suppress("UNCHECKED_CAST")
    val gapCollection: MutableCollection<T>
        get() = gapProperty.get(gapEntity as P) as MutableCollection<T>

    internal fun assertLinkAccess() {
        if (gapEntity is Secured && !gapEntity.canUpdateProperty(gapProperty)) throw ForbiddenException()
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getAll(): List<T> = gapCollection.filter { it !is Secured || it.canAccess() }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun post(body: Entity): Entity {
        assertLinkAccess()
        @Suppress("UNCHECKED_CAST")
        return doApply(body.adapt(gapProperty.returnType.arguments.first().type!!.jvmErasure.java) as T)
    }

    @Path("{id}")
    fun getElement(@PathParam("id") id: String): Any =
            getElementResource(gapCollection.firstOrNull { GapJson.read(it, "id") == id } ?: throw NotFoundException())

    /** The existing entity [entity] names, added to the collection. */
    open fun doApply(entity: T): T {
        @Suppress("UNCHECKED_CAST")
        val found = (if (entity is DatabaseEntity) entity.findSecured() else entity) as T
        gapCollection.add(found)
        return found
    }

    open fun getElementResource(element: T): Any = ChildLinkSequenceElementResource(element, this, gapMeta)
}

/** One linked entity: GET, DELETE unlinks it. */
open class ChildLinkSequenceElementResource<P, T : Entity>(
        val gapElement: Entity,
        val gapParentResource: ChildLinkSequenceResource<P, T>,
        val gapMeta: MetaData<P, Collection<T>>
) : EntityGetter<T>, EntityRemover<T> {
    override val baseType: KClass<out T>
        @Suppress("UNCHECKED_CAST") get() = gapElement::class as KClass<out T>

    @Suppress("UNCHECKED_CAST")
    override fun doGet(): T? = gapElement as T

    override fun getEntity(): Entity = super.getEntity()

    override fun doDelete(): T? {
        gapParentResource.assertLinkAccess()
        @Suppress("UNCHECKED_CAST")
        gapParentResource.gapCollection.remove(gapElement as T)
        return null
    }
}
