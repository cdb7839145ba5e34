package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.sprint.row.BoardRow

/**
 * Property reference to BoardRow.id, usable as a getter function.
 */
internal val BoardUpdateFromClosure3x1 = BoardRow::id
