package jetbrains.youtrack.agile.rest

import jetbrains.charisma.persistent.issue.IssueNode

// The backlogIssueTree sub-resource of a board: the issue tree of the board's backlog
interface BacklogTreeResource {
    fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>?
}
