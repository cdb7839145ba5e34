/*
 * Keeps a board cell's issues in insertion order and exposes their entities.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue

open class BoardCellIssuesWithNaturalOrder(override val cell: BoardCell) : IBoardCellIssues {

    override var issuesLoaded: Boolean = false

    val issues = mutableListOf<Issue>()

    /**
     * Evaluated only once, so issues added afterwards never appear; it loads the board's issues
     * first unless issuesLoaded is already set.
     */
    override val iterable by lazy {
        if (!issuesLoaded) {
            cell.board!!.loadIssues()
        }
        issues.map { it.entity }
    }

    override fun addIssue(element: Issue) {
        issues.add(element)
    }
}
