// Stand-in for the YouTrack tracker's REST framework: the parts resources are made of (get, update, replace, remove, create).
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.json.GapJson
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import kotlin.reflect.KClass

/** GET: the entity, if the reader may see it. */
interface EntityGetter<T : Entity> : Resource<T> {
    val baseType: KClass<out T>

    fun doGet(): T?

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getEntity(): Entity {
        val value = doGet() ?: throw NotFoundException()
        if (value is Secured && !value.canAccess()) throw ForbiddenException()
        return value
    }
}

/** POST: changes the entity by the body. */
interface EntityUpdater<T : Entity> : EntityGetter<T> {
    fun doApply(entity: T): T

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: Entity): Entity {
        @Suppress("UNCHECKED_CAST")
        return doApply(body.adapt(baseType.java) as T)
    }
}

/** PUT: puts the body in place of the entity. */
interface EntityReplacer<T : Entity> : EntityGetter<T> {
    fun doSet(value: T?): T?

    fun assertReplaceAccess() {}

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    fun put(newEntity: Entity): Entity {
        assertReplaceAccess()
        @Suppress("UNCHECKED_CAST")
        return doSet(newEntity.adapt(baseType.java) as T) ?: throw NotFoundException()
    }
}

/** DELETE: removes the entity. */
interface EntityRemover<T : Entity> {
    fun assertDeleteAccess() {}

    @Suppress("UNCHECKED_CAST")
    fun doDelete(): T? = (this as? EntityReplacer<T>)?.doSet(null)

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    fun delete(): Response {
        assertDeleteAccess()
        doDelete()
        return Response.ok().build()
    }
}

/** Adds a new element (made by [doCreate] from the body) to a collection. */
interface EntityCreator<T : Entity> {
    fun doCreate(entity: T): T

    fun setParent(entity: T) {}

    fun doApply(entity: T): T = doCreate(entity).also { setParent(it) }
}

/** GET: a sequence of entities; `{id}`: one of them. */
interface SequenceGetter<T : Any> {
    val all: Sequence<T>

    fun getElementResource(element: T): Any

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<T> = all.toList()

    @Path("{id}")
    fun getElement(@PathParam("id") id: String): Any =
            getElementResource(all.firstOrNull { GapJson.read(it, "id") == id } ?: throw NotFoundException())
}
