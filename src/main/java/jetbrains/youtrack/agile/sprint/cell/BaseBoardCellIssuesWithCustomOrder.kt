/*
 * Gives a board cell an issue list kept in the cell's custom sort order, filled by a subclass's
 * load(). Reads of iterable and orderedIssuesCount call load() first whenever issuesLoaded is
 * false, then read sortedIssues, which addIssue also appends to.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.getCellIssuesSortOrder
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable

abstract class BaseBoardCellIssuesWithCustomOrder(
    override val cell: BoardCell
) : IBoardCellIssues {

    // -1 means the count has not been computed yet
    var orderedIssuesCount: Int = -1
        get() {
            if (field != -1) {
                return field
            }
            if (!issuesLoaded) {
                load()
            }
            // Counts only non-null manually sorted entries; if manuallySortedItems is null the
            // field stays -1, so the next read tries again.
            sortedIssues.manuallySortedItems?.let {
                field = it.values.filterNotNull().size
            }
            return field
        }
        private set

    override var issuesLoaded: Boolean = false

    /**
     * Built once at construction; each later read of sortOrder makes a new iterable.
     */
    val sortedIssues: OrderedIssuesIterable<Issue> = sortOrder

    override val iterable: Iterable<Entity>
        get() {
            if (!issuesLoaded) {
                load()
            }
            return sortedIssues.map { it.entity }
        }

    protected abstract fun load()

    val sortOrder: OrderedIssuesIterable<Issue>
        get() {
            val cellIssuesSortOrder = cell.getCellIssuesSortOrder()
            return OrderedIssuesIterable(cellIssuesSortOrder, Entity::asIssue)
        }

    override fun addIssue(element: Issue) {
        sortedIssues.add(element)
    }
}
