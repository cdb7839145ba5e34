/*
 * A board cell with no editable order: its issues come in natural order.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.youtrack.agile.sprint.BoardColumn
import jetbrains.youtrack.agile.sprint.row.BoardRow

open class UnorderedBoardCell(row: BoardRow? = null, column: BoardColumn? = null) : BoardCell(row, column) {

    /**
     * Builds the list for the passed cell rather than for this one.
     */
    override fun createBoardCellIssues(cell: BoardCell): IBoardCellIssues {
        return BoardCellIssuesWithNaturalOrder(cell)
    }
}
