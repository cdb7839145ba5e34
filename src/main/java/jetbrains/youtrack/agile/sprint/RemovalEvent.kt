/*
 * Sprint issue event for a removed issue, with a flag telling whether it matches the backlog.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue

open class RemovalEvent(open val removedIssue: Issue? = null,
                   open val matchesBacklog: Boolean = false,
                   eventType: SprintIssueEventType? = null,
                   matchesSearch: Boolean = true) :
  IssueEvent(eventType, matchesSearch) {
  /**
   * Requires removedIssue to be set, otherwise reading the id throws.
   */
  open val id: String
    get() = removedIssue!!.id
}
