/*
 * Turns an event that adds or removes sprint links into change records: marshall reports only
 * sprint ids, while marshallCompat pairs each id with the sprint name. Both resolve the sprint
 * class from the event type through sprintClass, and pass the removed list before the added list.
 */
package jetbrains.youtrack.agile.rest.old

import jetbrains.charisma.rest.SprintFieldValue
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.rest.AbstractEventMarshaller
import jetbrains.youtrack.event.rest.Change
import jetbrains.youtrack.event.rest.CompatibleField
import jetbrains.youtrack.event.rest.SprintChange
import jetbrains.youtrack.event.rest.SprintChangeField

class SprintEventMarshaller : AbstractEventMarshaller() {
    override fun marshall(event: Event): Change {
        val sprint = event.type.sprintClass()
        return SprintChange(
                event,
                event.removedLinks.map { sprint.getSprintId(it) },
                event.addedLinks.map { sprint.getSprintId(it) }
        )
    }

    /**
     * The names come from the sprint class at the time of marshalling, not from the event itself.
     */
    override fun marshallCompat(event: Event): CompatibleField = event.type.sprintClass().let { sprint ->
        SprintChangeField(
                event.removedLinks.map { SprintFieldValue(sprint.getSprintId(it), sprint.getName(it)) },
                event.addedLinks.map { SprintFieldValue(sprint.getSprintId(it), sprint.getName(it)) }
        )
    }
}
