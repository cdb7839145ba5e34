package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.permissions
import jetbrains.youtrack.agile.persistence.shouldSkipAsCardSubtask
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

class LazyLoadBoardCellIssues(cell: BoardCell) : BaseBoardCellIssuesWithCustomOrder(cell) {

    override fun load() {
        val agile = sprint.agile
        val swimlaneSettingsLogic = agile.swimlaneSettingsLogic
        val sprintIssues = with(agile.sprintLogic) { swimlaneSettingsLogic.filterSwimlanes(getIssues(sprint), false) }

        // Collected into a set because the skip check below looks up membership for every issue.
        val issues = permissions.apply(
                loggedInUser,
                cell.column!!.filterIssues(cell.row!!.filterIssues(sprintIssues)).entityIterable
        ).toSet()
        issues.forEach {
            val xdIssue = it.toXd<XdIssue>()
            // The membership test sees only this cell's issues that the logged-in user may view,
            // so issues outside the cell or hidden from them don't count.
            if (!sprint.shouldSkipAsCardSubtask(xdIssue, { issues.contains(it.entity) }, swimlaneSettingsLogic)) {
                sortedIssues.add(it.asIssue)
            }
        }
        issuesLoaded = true
    }

}
