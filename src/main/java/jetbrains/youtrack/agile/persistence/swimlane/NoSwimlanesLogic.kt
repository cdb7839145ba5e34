/*
 * Supplies swimlane behaviour for a board with swimlanes turned off. There are no settings, and
 * every issue gets the single no-swimlane id and an orphan row for its sprint. Orphan filtering
 * returns the query unchanged and orphaning does nothing. Rows and their order come from the
 * disabled-swimlane helpers.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.getRowsForDisabledSwimlanes
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.order.SwimlanesDisabledOrder
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.agile.sprint.row.ReadOnlySwimlanes
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

internal open class NoSwimlanesLogic : SwimlaneSettingsLogic {

    override val settings: XdSwimlaneSettings?
        get() = null

    override fun getMakeOrphanMessage(issue: XdIssue): String? {
        return null
    }

    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long {
        return XdSwimlaneSettings.NO_SWIMLANE_ID
    }

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        // Only the no-swimlane id is accepted and any other id throws; even a valid call records
        // nothing on the issue.
        if (swimlaneId != XdSwimlaneSettings.NO_SWIMLANE_ID) throw IllegalArgumentException("No swimlanes")
    }

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
    }

    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> {
        // With no swimlanes every issue counts as an orphan, so the query passes through
        // unfiltered.
        return issues
    }

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow {
        return OrphanRow(sprint)
    }

    override fun getSwimlanes(board: Board): BoardSwimlanes {
        return object : ReadOnlySwimlanes(board) {
            /**
             * No swimlane counts as ordered; the rows come from the disabled-swimlanes helper.
             */
            override val numberOfOrdered: Int
                get() = 0

            override val swimlanes: Collection<BoardRow>
                get() = getRowsForDisabledSwimlanes()
        }
    }

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<BoardRow> {
        return SwimlanesDisabledOrder(board)
    }
}
