/*
 * Builds the board's columns each time it is called, reading the sorted columns of the sprint's
 * agile and wrapping each one as a BoardColumn tied to this board.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.asIterable


internal class BoardColumnsClosure2(private val board: Board) : () -> Iterable<BoardColumn> {
    override fun invoke(): Iterable<BoardColumn> {
        // The !! operators throw if the board has no sprint or the sprint has no agile.
        return with(board.sprint!!.agile!!) {
            xdEntity.sortedColumns.asIterable().map { XodusDatabase.wrap(AgileColumn::class.java, it.entity) }
                    .map { BoardColumn(it, board) }
        }
    }
}
