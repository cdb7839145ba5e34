/*
 * Typed event for one issue; JsonIgnore keeps the issue out of serialized output, exposing only
 * its id.
 */
package jetbrains.youtrack.agile.sprint

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.Issue

open class BacklogHideEvent(
        @field:JsonIgnore val issue: Issue? = null,
        eventType: SprintIssueEventType? = null
): TypedEvent(eventType) {
    /**
     * Needs a non-null issue.
     */
    val id: String
        get() = issue!!.id
}
