/*
 * Base for sprint issue events, carrying the event type plus search-match and subtasks-only flags.
 */
package jetbrains.youtrack.agile.sprint

abstract class IssueEvent(event: SprintIssueEventType? = null,
                          open val matchesSearch: Boolean = true,
                          open val subtasksOnly: Boolean = false): TypedEvent(event)
