/*
 * Resolves the swimlanes named in a swimlane reorder request on an issue-based board, and exposes
 * their issues as the entities the base order class works with. findMoved and findLeading turn
 * request entities into swimlanes, while unwrapMoved and unwrapLeading read the issue behind the
 * base class's moved and leading swimlanes. A moved swimlane given only by its issue is first
 * created and added to the board.
 */
package jetbrains.youtrack.agile.sprint.order

import jetbrains.charisma.main.findById
import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.IssueBasedSwimlane
import jetbrains.youtrack.agile.sprint.row.addRowIssuesToBoardIfRequired
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.XdIssue

open class IssueBasedSwimlanesOrder(board: Board? = null) : AgileSwimlanesOrder<IssueBasedSwimlane, XdIssue>(board) {

    override fun unwrapLeading(): XdIssue? = leading?.issue?.xdEntity

    /**
     * The double assertion throws if no moved swimlane is set or it has no issue.
     */
    override fun unwrapMoved(): XdIssue = moved!!.issue!!.xdEntity

    override fun findMoved(entity: IssueBasedSwimlane): IssueBasedSwimlane {
        return when {
            // When both id and issue are present, the id branch wins and no new row is created.
            entity.provides(IssueBasedSwimlane::id) -> findSwimlaneById(entity.id)
            entity.provides(IssueBasedSwimlane::issue) -> {
                val issue = entity.issue!!.find().xdEntity

                /**
                 * Creates a swimlane for the issue and adds it to [board.swimlanes];
                 * fails if the board did not accept the new row.
                 */
                val dbSwimlane = IssueBasedSwimlane(issue, board!!).also { newSwimlane ->
                    (board.swimlanes as BoardSwimlanes).add(newSwimlane)
                    // Needs the board to have a sprint.
                    addRowIssuesToBoardIfRequired(board.sprint!!, newSwimlane)
                }
                if (!board.swimlanes.any { swimlane -> swimlane.id == dbSwimlane.id }) {
                    throw LocalizedBadRequestException("BoardSwimlane.cant_add_row_to_the_board")
                }
                dbSwimlane
            }
            else -> {
                throw LocalizedBadRequestException("IssueBasedSwimlanesOrder.cant_identify_swimlane")
            }
        }
    }

    /**
     * Unlike the moved swimlane, a leading swimlane can only be found by id. A null entity yields
     * null without error.
     */
    override fun findLeading(entity: IssueBasedSwimlane?): IssueBasedSwimlane? = when {
        entity == null -> null
        entity.provides(IssueBasedSwimlane::id) -> findSwimlaneById(entity.id)
        else -> throw LocalizedBadRequestException("IssueBasedSwimlanesOrder.cant_identify_swimlane")
    }

    /**
     * The swimlane id is looked up as an issue id, so an unknown id fails on the non-null
     * assertion rather than with a localized error.
     */
    private fun findSwimlaneById(id: String) = IssueBasedSwimlane(findById(Issue::class, id)!!.xdEntity, board!!)
}
