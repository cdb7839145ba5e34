// Stand-in for the YouTrack tracker's REST framework: sub-resources by property name, read-only and singleton resources.
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.ComputedDelegate
import jetbrains.gap.resource.pojo.adapt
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
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/** `{path}`: the sub-resource of the entity's property of that name, made by the factory its delegate names. */
interface DelegateBasedSubResourceGetter<T : Entity> {
    fun getEntity(): Entity

    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any = doGetSubResource(path)

    fun doGetSubResource(path: String): Any = subResource(getEntity(), path)
}

/** The sub-resource for property [name] of [entity]. */
fun subResource(entity: Entity, name: String): Any {
    @Suppress("UNCHECKED_CAST")
    val property = entity::class.memberProperties.firstOrNull { it.name == name } as KProperty1<Any, Any?>? ?: throw NotFoundException()
    val delegate = GapJson.delegateOf(entity, name)
    @Suppress("UNCHECKED_CAST")
    return when (val factory = delegate?.resourceFactory) {
        is ResourceFactory<*, *> -> (factory as ResourceFactory<Any, Any?>).getSubResourceForEntity(
                entity, property as? KMutableProperty1<Any, Any?> ?: throw ForbiddenException(), delegate.meta as jetbrains.gap.resource.metadata.MetaData<Any, Any?>)
        is ReadOnlyResourceFactory<*, *> -> (factory as ReadOnlyResourceFactory<Any, Any?>).getSubResourceForEntity(entity, property, delegate.filter)
        else -> when (val value = property.get(entity)) {
            null -> throw NotFoundException()
            // a value changed in place is a change of its owner's property
            is Entity -> SingleValueWithSubResources(value, (entity as? Secured)?.takeIf { (delegate as? ComputedDelegate<*>)?.editable == true }, property)
            is Iterable<*> -> ReadOnlySequenceWithSubResources<Any, Any?>(entity, property as KProperty1<Any, Iterable<Any?>>)
            else -> ValueResource(value)
        }
    } ?: throw NotFoundException()
}

/** GET: a plain value. */
class ValueResource(private val value: Any) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = value
}

/** A resource over one entity, which it only serves. */
abstract class ReadOnlyEntity<T : Entity>(private val gapValue: T) : EntityGetter<T> {
    override fun doGet(): T? = gapValue

    override fun getEntity(): Entity = super.getEntity()
}

/** The root resource of an entity there is one of (for the reader): GET it, POST changes to it. */
interface SingletonRootEntityResource<T : Entity> : Resource<T> {
    fun getBaseType(): KClass<out T>

    fun doGet(): T

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getEntity(): Entity = doGet()

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: Entity): Entity {
        val entity = doGet()
        if (entity is Secured) entity.assertUpdateAccess()
        entity.updateFrom(body.adapt(getBaseType().java))
        return entity
    }
}
