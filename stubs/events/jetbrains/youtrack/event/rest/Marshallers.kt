// Stand-in for the YouTrack tracker's events: events as the old REST API writes them (changes, and fields in the old format).
package jetbrains.youtrack.event.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.rest.SprintFieldValue
import jetbrains.youtrack.api.events.Event

/** Writes the events of one category. */
abstract class AbstractEventMarshaller {
    abstract fun marshall(event: Event): Change

    abstract fun marshallCompat(event: Event): CompatibleField
}

/** A change of an event. */
abstract class Change(@get:JsonIgnore val event: Event)

/** A change of sprints: the ids of the sprints left and joined. */
class SprintChange(event: Event, val removed: List<String>, val added: List<String>) : Change(event)

/** A change as a field with old and new values. */
abstract class CompatibleField(val name: String)

class SprintChangeField(val removed: List<SprintFieldValue>, val added: List<SprintFieldValue>) : CompatibleField("sprint")
