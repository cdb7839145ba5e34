/*
 * Sprint issue event for a re-estimated issue, carrying its old and new values untyped.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue

open class ReEstimateEvent(open val reestimatedIssue: Issue? = null,
                      open val old: Any? = null,
                      open val new: Any? = null,
                      eventType: SprintIssueEventType? = null,
                      matchesSearch: Boolean = true): IssueEvent(eventType, matchesSearch) {
  /**
   * Throws when reestimatedIssue is null, because the id is read straight from it.
   */
  open val id: String
    get() = reestimatedIssue!!.id
}
