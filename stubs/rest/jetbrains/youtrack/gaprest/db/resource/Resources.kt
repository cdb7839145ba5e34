// Stand-in for the YouTrack tracker's REST framework: resources over stored entities (root sequences, children, links).
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.entity.ChildEntity
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.filters.gapRequest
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

/** Creates stored entities of gap entity classes. */
interface XodusEntityCreator<T : DatabaseEntity> {
    @Suppress("UNCHECKED_CAST")
    fun create(clazz: Class<out T>, vararg args: Any): T = XodusDatabase.create(clazz) as T
}

/** Deletes stored entities. */
interface XodusEntityDeleter<T : DatabaseEntity> {
    fun doDelete(entity: T) {
        entity.delete()
    }
}

/** Makes a link collection resource link the stored entities request bodies name by id. */
interface XodusEntityFinder<P, T : DatabaseEntity>

/** The resource of a single child (or linked) entity. */
class ChildEntityResourceFactory : ResourceFactory<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun getSubResourceForEntity(parent: Any?, property: KMutableProperty1<Any?, Any?>, meta: MetaData<Any?, Any?>): Any =
            ChildEntity(parent as Entity, property as KMutableProperty1<Any?, Entity?>, meta as MetaData<Any?, Entity>)
}

class ChildLinkResourceFactory : ResourceFactory<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun getSubResourceForEntity(parent: Any?, property: KMutableProperty1<Any?, Any?>, meta: MetaData<Any?, Any?>): Any =
            ChildEntity(parent as Entity, property as KMutableProperty1<Any?, Entity?>, meta as MetaData<Any?, Entity>)
}

/** Child entities of [parent] in a collection property: new ones are stored, linked to the parent, then filled. */
open class XodusChildEntitySequenceResource<P : DatabaseEntity, C : DatabaseEntity>(
        parent: DatabaseEntity,
        property: KMutableProperty1<P, out Collection<C>?>,
        meta: MetaData<P, *>,
        val targetType: Class<C>
) : ChildEntitySequenceResource<P, C>(parent, property, meta), XodusEntityCreator<C> {
    override fun doCreate(entity: C): C {
        val created = create(entity.javaClass)
        gapCollection.add(created)
        created.updateFrom(entity)
        return created
    }

    override fun doDelete(entity: C) {
        entity.delete()
    }
}

/**
 * A root resource over the stored entities of the given types: GET lists those the reader may see, POST creates one
 * from the body, `{id}` is one of them.
 */
open class XodusRootEntitySequenceResource(
        val store: TransientEntityStore,
        private val types: Array<out Pair<Class<*>, Class<out DatabaseEntity>>>,
        private val filter: (DatabaseEntity) -> Boolean = rootSecurityFilter
) : XodusEntityCreator<DatabaseEntity> {
    init {
        types.forEach { (persistentClass, clazz) ->
            XodusDatabase.register(clazz, XodusDatabase.getName(persistentClass))
            GapJson.register(clazz)
        }
    }

    fun getBaseType(): KClass<out DatabaseEntity> = types.first().second.kotlin

    open fun assertUpdateAccess() {}

    open fun doCreate(entity: DatabaseEntity): DatabaseEntity = create(entity.javaClass).also { it.updateFrom(entity) }

    open fun getElementResource(element: DatabaseEntity): Any = RootSequenceElementResource(element, this)

    private fun wrap(entity: jetbrains.exodus.entitystore.Entity): DatabaseEntity? =
            types.firstOrNull { XodusDatabase.getName(it.first) == entity.type }?.let { XodusDatabase.wrap(it.second, entity) }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getAll(): List<DatabaseEntity> {
        val skip = gapRequest?.getParameter("\$skip")?.toIntOrNull() ?: 0
        val top = gapRequest?.getParameter("\$top")?.toIntOrNull() ?: Int.MAX_VALUE
        return types.asSequence()
                .flatMap { (persistentClass, _) -> QueryOperations.queryGetAll(XodusDatabase.getName(persistentClass)).asSequence() }
                .mapNotNull { wrap(it) }.filter(filter).drop(skip).take(top).toList()
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun post(body: Entity): Entity {
        assertUpdateAccess()
        return doCreate(body.adapt(getBaseType().java) as DatabaseEntity)
    }

    @Path("{id}")
    fun getElement(@PathParam("id") id: String): Any {
        val element = wrap(XodusDatabase.findEntity(id))?.takeIf(filter) ?: throw NotFoundException()
        return getElementResource(element)
    }
}
