package jetbrains.youtrack.agile.sprint

/**
 * Property reference to Board.swimlanes, usable as a getter function.
 */
internal val BoardUpdateFromClosure = Board::swimlanes
