/*
 * Supplies a one-way link from the board to its rows, built fresh on each invocation.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.youtrack.agile.sprint.row.BoardRow

internal class BoardSwimlanesClosure2(private val board: Board) : Function0<OneWayDelegateImpl<Board, BoardRow>> {
    /**
     * The getter ignores its three arguments and reads the swimlanes from the agile's swimlane
     * settings; it fails if the board has no sprint.
     */
    override fun invoke(): OneWayDelegateImpl<Board, BoardRow> = OneWayDelegateImpl<Board, BoardRow>({ _, _, _ -> board.sprint!!.xdEntity.agile.swimlaneSettingsLogic.getSwimlanes(board) }, BoardRow::class, LinkMetaData())
}
