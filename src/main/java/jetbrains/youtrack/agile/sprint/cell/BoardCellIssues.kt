/*
 * Loads a cell's issues by loading all issues of its board.
 */
package jetbrains.youtrack.agile.sprint.cell

class BoardCellIssues(cell: BoardCell) : BaseBoardCellIssuesWithCustomOrder(cell) {
    override fun load() {
        // Throws NullPointerException when the cell has no board.
        cell.board!!.loadIssues()
    }
}
