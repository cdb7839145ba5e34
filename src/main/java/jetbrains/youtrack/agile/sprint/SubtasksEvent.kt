/*
 * This is an issue event that carries an optional changed subtask issue. Reading id throws if
 * changedIssue is null.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue

open class SubtasksEvent(changedIssue: Issue? = null, eventType: SprintIssueEventType? = null, matchesSearch: Boolean = true) : IssueEvent(eventType, matchesSearch) {
    open val changedIssue: Issue? = changedIssue
    open val id: String
        get() {
            return changedIssue!!.id
        }
}
