/*
 * A board cell whose issues keep a custom order. The editable `issueOrder` resource is built from
 * this cell's issue list, which `boardCellIssues` reads as a list with custom order.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.sortOrder.IssuesOrderResourceFactory
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.youtrack.agile.sprint.BoardColumn
import jetbrains.youtrack.agile.sprint.row.BoardRow

open class OrderedBoardCell(row: BoardRow? = null, column: BoardColumn? = null) : BoardCell(row, column) {

    /**
     * The initializer builds the order from the cell's current issues. It is exposed as an
     * editable resource through an issues-order resource factory for `Issue`.
     */
    open val issueOrder: CellIssuesOrder by editableDelegate {
        createIssuesOrder()
    }.resource(IssuesOrderResourceFactory(Issue::class))

    override fun createBoardCellIssues(cell: BoardCell): BoardCellIssues {
        return BoardCellIssues(this)
    }

    override val boardCellIssues: BaseBoardCellIssuesWithCustomOrder
        get() = issues as BaseBoardCellIssuesWithCustomOrder

    /**
     * Uses the loaded issue list for the count when `issuesLoaded` is true. Otherwise it wraps
     * this cell in `LazyLoadBoardCellIssues` just to read `orderedIssuesCount`.
     */
    fun createIssuesOrder(): CellIssuesOrder {
        val cellIssues = boardCellIssues
        return CellIssuesOrder(
            this,
            (if (cellIssues.issuesLoaded) cellIssues else LazyLoadBoardCellIssues(this)).orderedIssuesCount
        )
    }
}
