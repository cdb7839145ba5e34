// Stand-in for the YouTrack tracker's REST framework: a manual order kept in the store; an update moves one entity after another.
package jetbrains.charisma.persistent.sortOrder

import jetbrains.charisma.context.ReorderData
import jetbrains.gap.resource.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.event.persistent.ContextDataDTO
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.XdEntity
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/**
 * An update ({"moved": ..., "leading": ...}) finds the entities it names ([findMoved], [findLeading]) and moves the
 * moved one right after the leading one (first when there is none) by [doMove]; the move is published for live updates.
 */
abstract class EntityInDatabaseOrder<T : Entity, X : XdEntity> : EntitySortOrder<T>() {
    open val id: String get() = javaClass.simpleName

    /** The entity the order belongs to. */
    protected abstract val key: XdEntity?

    /** The command that puts the moved entity where it is moved to, if it takes one. */
    open val moveCommand: String? get() = null

    open fun getSortedElementsCount(): Int = -1

    open fun resetOrder() {}

    abstract fun doMove(leading: X?, moved: X)

    abstract fun unwrapLeading(): X?

    abstract fun unwrapMoved(): X

    @Suppress("UNCHECKED_CAST")
    open fun findLeading(entity: T?): T? = entity?.let { (it as? DatabaseEntity)?.find() as T? ?: it }

    @Suppress("UNCHECKED_CAST")
    open fun findMoved(entity: T): T = (entity as? DatabaseEntity)?.find() as T? ?: entity

    override fun updateFrom(that: Entity) {
        @Suppress("UNCHECKED_CAST")
        that as EntitySortOrder<T>
        moved = findMoved(that.moved ?: throw BadRequestException("Property moved is required"))
        leading = findLeading(that.leading)
        doMove(unwrapLeading(), unwrapMoved())
        key?.let { // the subscribers of the order's owner (a sprint) learn of the move when it is stored
            val reorder = ReorderData(unwrapLeading()?.entityId, unwrapMoved().entityId)
            (ServiceLocator.getBean("eventProducer") as EventProducerImpl).publishAfterFlush(ContextDataDTO(it.entityId, listOf(reorder)))
        }
    }
}

/** The order of a cell's issues as a resource: GET it, POST a move. */
class IssuesOrderResourceFactory<T : Entity>(val elementType: KClass<T>) : ReadOnlyResourceFactory<Any?, Any?> {
    override fun getSubResourceForEntity(parent: Any?, property: KProperty1<Any?, Any?>, filter: ((Any?, Any?) -> Boolean)?): Any =
            SingleValueWithSubResources(property.get(parent) as Entity? ?: throw NotFoundException())
}
