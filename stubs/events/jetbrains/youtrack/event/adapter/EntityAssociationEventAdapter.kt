// Stand-in for the YouTrack tracker's events: an event of a link to entities of one type, as text (e.g. "Sprints: -A +B").
package jetbrains.youtrack.event.adapter

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.Event
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

abstract class EntityAssociationEventAdapter<T : XdEntity>(val event: Event, private val entityType: XdEntityType<T>) {
    /** The name of the changed member. */
    abstract fun getName(): String

    abstract fun getEntityPresentation(entity: T): String

    open fun getMinusEntityPresentation(entity: T) = getEntityPresentation(entity)

    open fun getPlusEntityPresentation(entity: T) = getEntityPresentation(entity)

    open fun getMinusEntitySmartPresentation(entity: T) = "-" + getMinusEntityPresentation(entity)

    open fun getPlusEntitySmartPresentation(entity: T) = "+" + getPlusEntityPresentation(entity)

    /** The change as text: the name, then the removed and the added entities. */
    fun getPresentation(): String =
        (listOf(getName() + ":") + entities(event.removedLinks).map { getMinusEntitySmartPresentation(it) } +
            entities(event.addedLinks).map { getPlusEntitySmartPresentation(it) }).joinToString(" ")

    private fun entities(links: Iterable<Entity>) = links.filter { DnqUtils.isTypeOf(it.type, entityType.entityType) }.map { it.toXd<T>() }
}
