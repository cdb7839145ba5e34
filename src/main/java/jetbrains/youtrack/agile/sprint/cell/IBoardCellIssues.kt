/*
 * Backs a board cell's issue collection with sprint membership. Adding puts the issue into the
 * cell's sprint if needed, may turn it into a swimlane task, then moves it to the cell's row and
 * column; removing takes it out of the sprint. Implementers supply the cell, addIssue and
 * issuesLoaded.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.containsIssue
import jetbrains.youtrack.agile.persistence.moveIssue
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntities

import kotlin.reflect.KClass

import kotlinx.dnq.toXd

interface IBoardCellIssues : DatabaseEntities<Issue> {

    override val entityType: KClass<out Issue>
        get() = Issue::class

    override val queryEngine: QueryEngine
        get() = LegacyStoreContainer.store.queryEngine

    val cell: BoardCell

    val sprint: XdSprint
        get() = cell.sprint

    override fun add(element: Issue): Boolean {
        val issue = element.xdEntity
        // The permission check runs only for an issue not yet in the sprint; one already there is
        // just moved.
        if (!sprint.containsIssue(issue)) {
            sprint.agile.assertCanChangeIssueSprint(issue)
            sprint.addIssue(issue)
        }

        val swimlaneSettingsLogic = sprint.agile.swimlaneSettingsLogic
        // Issues that pass the swimlane filter are made into tasks before the move.
        if (swimlaneSettingsLogic.swimlaneFilter(issue)) {
            swimlaneSettingsLogic.makeTask(issue)
        }

        // Requires the cell to have a row and a column with an agile column, otherwise this
        // throws; returns true unconditionally.
        sprint.moveIssue(issue, cell.row!!.entityLocalId, cell.column!!.agileColumn!!.xdEntity)
        return true
    }


    override fun remove(element: Issue): Boolean {
        val issue = element.xdEntity
        // Removes the issue from the whole sprint, not just this cell, after the permission check.
        sprint.agile.assertCanChangeIssueSprint(issue)
        sprint.removeIssue(issue)
        return true
    }

    override fun clear() {
        // Unlike remove, skips the permission check and removes every issue in iterable from the
        // sprint.
        iterable.forEach {
            sprint.removeIssue(it.toXd())
        }
    }

    fun addIssue(element: Issue)
    var issuesLoaded: Boolean
}
