/*
 * Event carrying a backlog issue and its sprints, passing the event type and search-match flag up
 * to IssueEvent.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.gaprest.RestInternal

@RestInternal
open class BacklogAddOrUpdateEvent(
        open val backlogIssue: Issue? = null,
        open val sprints: List<Sprint> = emptyList(),
        eventType: SprintIssueEventType? = null,
        matchesSearch: Boolean = false
): IssueEvent(eventType, matchesSearch) {
    /**
     * Reading this fails if backlogIssue is still null.
     */
    val id:String
        get() = backlogIssue!!.id
}
