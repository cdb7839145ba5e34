/*
 * Links sprint and backlog reordering to their sprint issue event types.
 */
package jetbrains.youtrack.agile.sprint

enum class ReorderEventType(val evt: SprintIssueEventType) {
    SPRINT(SprintIssueEventType.REORDER),
    BACKLOG(SprintIssueEventType.BACKLOG_REORDER);
}
