/*
 * Builds a sprint board's swimlane rows, where each swimlane is an issue. The row list is computed
 * once, on first use of swimlanes. It combines board issues that pass the swimlane settings,
 * capped at Board.MAX_ISSUES_PROCESSED, with the parents of board issues when a query limits the
 * board. Each row is flagged visible or not, then put in the sprint's stored swimlane order.
 * Adding or removing a row changes the sprint's issue set, not the cached list.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.parent

import kotlinx.dnq.query.asSequence

open class IssueBasedSwimlanes(board: Board) : BoardSwimlanes(board) {
    /**
     * Construction fails with a NullPointerException if the board has no sprint.
     */
    private val sprint: Sprint = board.sprint!!
    private val settings: SwimlaneSettingsLogic = sprint.xdEntity.agile.swimlaneSettingsLogic

    /**
     * Filled on the first add call; it is not synchronised, so instances must not be shared across
     * threads.
     */
    private val projectIds: Set<String> by lazy(LazyThreadSafetyMode.NONE) {
        val agile = sprint.agile!!
        agile.projects.map { it.id }.toSet()
    }

    /**
     * Computed once per instance, so later add, remove or clear calls do not change this list.
     */
    override val swimlanes: Collection<BoardRow> by lazy(LazyThreadSafetyMode.NONE) { loadSwimlanes() }

    /**
     * Written only as a side effect of loadSwimlanes.
     */
    private var _numberOfOrdered: Int = 0

    private fun loadSwimlanes(): Collection<BoardRow> {
        val issues = board.filteredIssues
        // The candidate pool comes from filterIssues(null), while board.filteredIssues only
        // decides whether each swimlane is visible.
        val boardIssues = board.filterIssues(null)
        val issuesThatAreSwimlanes = settings.filterSwimlanes(boardIssues, true).asSequence().take(Board.MAX_ISSUES_PROCESSED)
        val sprint = board.sprint!!
        val agile = sprint.agile!!
        val swimlaneSettingsLogic = agile.xdEntity.swimlaneSettingsLogic

        val swimlanes = HashSet<IssueBasedSwimlane>()
        // Parent issues become swimlanes only when swimlane issues may be created and either a
        // board query or a non-empty explicit sprint query applies.
        if (swimlaneSettingsLogic.canCreateSwimlaneIssue() &&
                (board.query != null || !agile.sprintsSettings.explicitQuery.isNullOrEmpty())) {

            val matching = boardIssues.asIterable().mapNotNull { it.parent }
                    .filter { swimlaneSettingsLogic.swimlaneFilter(it) && agile.xdEntity.sprintLogic.matchesIssueIgnoreQuery(sprint.xdEntity, it) }
            matching.forEach { swimlane ->
                addSwimlane(issues, swimlanes, swimlane)
            }
        }

        issuesThatAreSwimlanes.forEach { issue ->
            addSwimlane(issues, swimlanes, issue)
        }

        val orderedSwimlanes = OrderedIssuesIterable<IssueBasedSwimlane>(sprint.xdEntity.swimlanesOrder)
        swimlanes.forEach { orderedSwimlanes.add(it) }
        // Counts manually sorted entries with a non-null value, or 0 if there is no such map.
        _numberOfOrdered = orderedSwimlanes.manuallySortedItems?.values?.filterNotNull()?.size ?: 0
        return orderedSwimlanes.toList()
    }

    private fun addSwimlane(filteredIssues: LinkedHashSet<XdIssue>, swimlanes: HashSet<IssueBasedSwimlane>, issue: XdIssue) {
        // A swimlane can exist while hidden, when its issue is not among the filtered issues.
        val visible = filteredIssues.contains(issue)
        swimlanes.add(IssueBasedSwimlane(issue, board, visible))
    }

    /**
     * Rejects issues that fail the swimlane filter or belong to a project outside the agile, then
     * adds the issue to the sprint.
     */
    override fun add(element: BoardRow): Boolean {
        val issue: Issue = (element as IssueBasedSwimlane).issue!!
        if (!settings.swimlaneFilter(issue.xdEntity)) {
            throw LocalizedBadRequestException("BoardSwimlane.issue_doesnt_match_agile_settings")
        }

        if (!projectIds.contains(issue.project!!.id)) {
            throw LocalizedBadRequestException("BoardSwimlane.issue_belongs_to_another_project")
        }
        sprint.issues.add(issue)
        return true
    }

    override fun remove(element: BoardRow): Boolean {
        val issue = (element as IssueBasedSwimlane).issue
        sprint.issues.remove(issue)
        return true
    }

    override fun clear() {
        // Iterates the cached list, loading it first if needed.
        swimlanes.forEach { remove(it) }
    }

    override val numberOfOrdered: Int
        get() {
            // Rebuilds all swimlanes on every read, because the count is only produced as a
            // by-product of loading.
            loadSwimlanes()
            return _numberOfOrdered
        }
}
