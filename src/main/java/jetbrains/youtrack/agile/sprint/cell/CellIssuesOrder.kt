/*
 * Orders issues inside one agile board cell by extending a database-order base for issues. The
 * base supplies the moved and leading issues; this class checks that the leading issue sits in the
 * cell and builds the command that gives the moved issue the column's state value. It hands the
 * actual move to BoardCell.move and clears the cell's stored sort order on reset. Every member
 * except the element count and key dereferences the cell with !!, so those members need a non-null
 * cell.
 */
package jetbrains.youtrack.agile.sprint.cell

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

open class CellIssuesOrder(private val cell: BoardCell? = null,
                           private val sortedElementsCount: Int = -1) : EntityInDatabaseOrder<Issue, XdIssue>() {

    override fun getSortedElementsCount(): Int = sortedElementsCount

    /**
     * With no cell, the key is null.
     */
    override val key: XdEntity? get() {
        return cell?.sprint
    }

    override val moveCommand: String?
        get() {
            // No state field on the board is rejected. fieldValues holds the column's values that
            // are valid for the moved issue's project, and an empty set is rejected.
            val prototype = cell!!.sprint.agile.statePrototype ?: throw BadRequestException(Localization.noColumnField())
            val fieldValues = cell.column!!.agileColumn!!.xdEntity.getValuesForIssueProject(moved!!.xdEntity)
            if (isEmpty(fieldValues)) {
                throw LocalizedBadRequestException("CellIssuesOrder.cant_set_value_to_this_issue")
            }
            // Under a state machine, an issue already holding one of the column's values needs no
            // command (""). Otherwise the first value that has a transition event gives that
            // event, and no event at all is an error.
            if (stateMachineProvider.hasStateMachine(
                            moved!!.project!!.entity, prototype.entity)) {
                val value = prototype.entity.toXd<XdCustomFieldPrototype>().getValue(moved!!.xdEntity)
                if (fieldValues.contains(value)) return ""
                for (fieldValue in fieldValues) {
                    val stateMachineEventToMove = stateMachineProvider.getStateMachineEventToMove(
                            moved?.entity, prototype.entity, fieldValue.entity)
                    if (stateMachineEventToMove != null)
                        return stateMachineEventToMove
                }
                throw LocalizedBadRequestException("CellIssuesOrder.cant_find_workflow_event")
            } else {
                // Without a state machine the command is the field presentation, a space, and the
                // first column value's name.
                return prototype.presentation + ' ' + fieldValues.first().name
            }
        }


    override fun doMove(leading: XdIssue?, moved: XdIssue) {
        cell!!.move(leading, moved)
    }

    override fun findLeading(entity: Issue?): Issue? {
        if (entity != null) {
            val issue: Issue? = entity.find()
            if (issue != null) {
                // Loaded cell issues are checked directly; otherwise a lazy loader for the cell is
                // used.
                val boardCellIssues: IBoardCellIssues =
                        cell!!.boardCellIssues
                        .let {
                            if (it.issuesLoaded) it
                            else LazyLoadBoardCellIssues(cell)
                        }
                if (!boardCellIssues.contains(issue)) {
                    throw LocalizedBadRequestException("CellIssuesOrder.there_is_no_such_issue_in_cell")
                }
                return issue
            }
        }
        return null
    }

    override fun findMoved(entity: Issue): Issue {
        return entity.find()
    }

    override fun unwrapLeading(): XdIssue? {
        return leading?.xdEntity
    }

    override fun unwrapMoved(): XdIssue {
        return moved!!.xdEntity
    }


    override fun getMoved(): Issue? {
        return super.getMoved()
    }

    override fun getLeading(): Issue? {
        return super.getLeading()
    }

    /**
     * Clears the order for this cell's column and row, and does nothing when no sort order is
     * stored.
     */
    override fun resetOrder() {
        val sprint = cell!!.sprint
        sprint
                .getSortOrder(cell.column!!.agileColumn!!.xdEntity,
                        cell.row!!.entityLocalId)
                ?.let {
                    it.order = null
                }
    }


}
