// Stand-in for the YouTrack tracker's REST framework: resources over the values of read-only and editable properties.
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.WrappingDelegate
import jetbrains.youtrack.gaprest.json.GapJson
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** The value of the property as a resource (with its own sub-resources). */
class SingleValueResourceFactory : ReadOnlyResourceFactory<Any?, Any?> {
    override fun getSubResourceForEntity(parent: Any?, property: KProperty1<Any?, Any?>, filter: ((Any?, Any?) -> Boolean)?): Any? {
        val value = property.get(parent)?.takeIf { filter == null || filter.invoke(parent, it) } ?: throw NotFoundException()
        return SingleValueWithSubResources(value as Entity)
    }
}

/** The elements of the property as a resource. */
class IterableValueResourceFactory : ReadOnlyResourceFactory<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun getSubResourceForEntity(parent: Any?, property: KProperty1<Any?, Any?>, filter: ((Any?, Any?) -> Boolean)?): Any? =
            IterableValueWithSubResources(parent, property as KProperty1<Any?, Iterable<Any?>>)
}

/** GET: the value; POST: changes it by the body; `{path}`: its properties. */
open class SingleValueWithSubResources<T : Entity>(val value: T, private val owner: Secured? = null, private val ownerProperty: KProperty1<*, *>? = null) :
        EntityUpdater<T>, DelegateBasedSubResourceGetter<T> {
    override val baseType: KClass<out T> get() = value::class

    override fun doGet(): T? = value

    override fun getEntity(): Entity = super<EntityUpdater>.getEntity()

    override fun doApply(entity: T): T {
        if (value is Secured) value.assertUpdateAccess()
        owner?.assertUpdateAccess()
        if (owner != null && !owner.canUpdateProperty(ownerProperty!!)) throw ForbiddenException()
        value.updateFrom(entity)
        // a collection the body set is read anew for the answer
        entity.gapProvided?.keys?.forEach { ((GapJson.delegateOf(value, it) as? WrappingDelegate<*, *>)?.inner as? OneWayDelegateImpl<*, *>)?.forget() }
        return value
    }
}

open class ReadOnlyEntityWithSubResources<T : Entity>(value: T) : SingleValueWithSubResources<T>(value)

fun <T : Entity> singleValueWithSubResources(value: T): SingleValueWithSubResources<T> = SingleValueWithSubResources(value)

/** GET: the elements (those the reader may see); `{id}`: one of them. */
open class ReadOnlySequenceWithSubResources<P, T>(private val gapParent: P, private val gapProperty: KProperty1<P, Iterable<T>>) {
    protected val elements: List<T>
        get() = gapProperty.get(gapParent).filter { it !is Secured || it.canAccess() }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getAll(): List<T> {
        val request = jetbrains.youtrack.gaprest.filters.gapRequest
        val skip = request?.getParameter("\$skip")?.toIntOrNull() ?: 0
        val top = request?.getParameter("\$top")?.toIntOrNull() ?: Int.MAX_VALUE
        return elements.drop(skip).take(top)
    }

    @Path("{id}")
    open fun getElementById(@PathParam("id") id: String): Any =
            getElementResource(elements.firstOrNull { it != null && GapJson.read(it, "id") == id } ?: throw NotFoundException())

    open fun getElementResource(element: T): Any = SingleValueWithSubResources(element as Entity)
}

open class IterableValueWithSubResources<P, T>(parent: P, property: KProperty1<P, Iterable<T>>) : ReadOnlySequenceWithSubResources<P, T>(parent, property)
