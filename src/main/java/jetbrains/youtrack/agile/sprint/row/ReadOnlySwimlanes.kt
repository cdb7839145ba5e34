package jetbrains.youtrack.agile.sprint.row

import jetbrains.youtrack.agile.sprint.Board

// Swimlanes that follow from the board settings: rows can't be added to or removed from the board directly
abstract class ReadOnlySwimlanes(board: Board) : BoardSwimlanes(board) {
    override fun add(element: BoardRow): Boolean = throw UnsupportedOperationException()

    override fun remove(element: BoardRow): Boolean = throw UnsupportedOperationException()

    override fun clear() = throw UnsupportedOperationException()
}
