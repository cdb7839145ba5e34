/*
 * Names the kinds of sprint and backlog issue events, and gives each a fixed string id. The ids
 * belong to the constants, so renaming a constant leaves its id unchanged.
 */
package jetbrains.youtrack.agile.sprint

enum class SprintIssueEventType(val id: String) {
    CELL("sprintCellUpdate"),
    SWIMLANE("sprintSwimlaneUpdate"),
    SUBTASKS("issueSubtasksChange"),
    REMOVE("sprintIssueRemove"),
    REMOVE_SPRINT("sprintRemove"),
    HIDE("sprintIssueHide"),
    ISSUE_MESSAGE("sprintIssueMessage"),
    REESTIMATE("sprintIssueReEstimate"),
    REORDER("sprintIssuesReorder"),
    BACKLOG_REORDER("backlogIssuesReorder"),
    BACKLOG_ADD("backlogIssueAdd"),
    BACKLOG_HIDE("backlogIssueHide"),
    BACKLOG_UPDATE("backlogIssueUpdate"),
    BACKLOG_ISSUE_MESSAGE("backlogIssueMessage")
}
