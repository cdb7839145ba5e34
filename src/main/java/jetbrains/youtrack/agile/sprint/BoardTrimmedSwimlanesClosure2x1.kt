/*
 * Predicate keeping a row if it matches the query or still has issues.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.sprint.row.BoardRow

internal object BoardTrimmedSwimlanesClosure2x1 : Function1<BoardRow, Boolean> {
    override fun invoke(it: BoardRow): Boolean = it.matchesQuery || it.hasIssues()
}
