// Stand-in for the YouTrack tracker's events: a category of events (which it matches, and how they are shown).
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.EntityAssociationEventAdapter

interface EventCategory {
    fun getId(): String

    fun match(e: Event): Boolean

    fun createProxyEvent(e: Event): ProxyEventAdapter

    fun createAdapter(e: Event): EntityAssociationEventAdapter<*>

    /** The search field of the changed member, if any. */
    fun getField(event: Event): IField?

    /** A linked entity of the event as a REST entity. */
    fun wrapLink(linkedEntity: Entity): Any

    /** The event's target as a REST entity. */
    fun wrapTarget(target: Entity): Any

    /** The type of the entities whose events the category is for. */
    fun getEntityType(): String
}
