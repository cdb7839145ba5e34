package jetbrains.youtrack.agile.sprint

/**
 * Property reference to Board.swimlaneOrder, usable as a getter function.
 */
internal val BoardUpdateFromClosure4 = Board::swimlaneOrder
