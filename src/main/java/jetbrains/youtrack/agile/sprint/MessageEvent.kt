/*
 * Sprint issue event carrying an updated issue and a list of message strings.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue

open class MessageEvent(open val updatedIssue: Issue? = null,
                   open val messages: List<String> = mutableListOf(),
                   eventType: SprintIssueEventType? = null,
                   matchesSearch: Boolean = true) :
  IssueEvent(eventType, matchesSearch) {
  /**
   * Reads the issue's id and throws if no issue was set.
   */
  open val id: String
    get() = updatedIssue!!.id
}
