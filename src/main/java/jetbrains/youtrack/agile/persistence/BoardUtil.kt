/*
 * Extension functions on sprints, board columns and boards that move issues between swimlanes and
 * columns, keep per-sprint sort orders, switch swimlane visibility per user, and decide when
 * subtasks are hidden under their parent card. The four-argument moveIssue first sets the row,
 * then the column state, and only then reorders the issue inside that column and swimlane. An
 * issue counts as in a column when the board's state field value is one of the column's values for
 * the issue's project. The swimlane id NO_SWIMLANE_ID stands for the row of issues outside every
 * swimlane.
 */
package jetbrains.youtrack.agile.persistence

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.cell.stateMachineProvider
import jetbrains.youtrack.agile.sprint.logic.XdSprintLogic
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.parent

import kotlinx.dnq.toXd

/**
 * Rebuilds swimlanesSortOrder by placing swimlaneId relative to prevSwimlaneId, with the settings'
 * sorted ids as the baseline; without swimlane settings that baseline is an empty list.
 */
fun XdSprint.moveSwimlane(swimlaneId: Long, prevSwimlaneId: Long?) {
    val swimlanesOrder = swimlanesOrder
    val sortedSwimlaneIds = agile.swimlaneSettings?.getSortedSwimlaneIds(this)
            ?: listOf()
    swimlanesSortOrder = OrderedIssuesIterable.move(swimlaneId, prevSwimlaneId, swimlanesOrder, sortedSwimlaneIds, false)
}

fun XdSprint.addIssueToRow(issue: XdIssue, rowId: Long) {
    val currentRowId = agile.swimlaneSettings?.settingsLogic?.getSwimlaneId(issue, this)
            ?: XdSwimlaneSettings.NO_SWIMLANE_ID

    // Returning when the issue is already in the target row skips both the orphan check and any
    // settings write.
    if (currentRowId == rowId) {
        return
    }

    // A non-null message from getMakeOrphanMessage blocks leaving all swimlanes, and it is thrown
    // as a bad request.
    if (rowId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
        agile.getMakeOrphanMessage(issue)?.also { throw BadRequestException(it) }
        makeOrphan(issue)
        return
    }

    if (agile.showSwimlanes.not()) {
        throw LocalizedBadRequestException("BoardUtil.No_Swimlanes")
    }

    // The !! expects swimlane settings to exist once showSwimlanes is true; without them this
    // throws.
    agile.swimlaneSettings!!.settingsLogic.addIssueToSwimlane(issue, rowId)
}


fun XdSprint.moveIssue(issue: XdIssue, swimlaneId: Long, column: XdAgileColumn, prevIssue: XdIssue?) {
    moveIssue(issue, swimlaneId, column)
    (getSortOrder(column, swimlaneId)?: XdStateSortOrder.new {
            this.swimlaneId = swimlaneId
            this.state = column
            this.sprint = this@moveIssue
    }).moveIssue(issue, prevIssue)
}

fun XdSprint.moveIssue(issue: XdIssue, swimlaneId: Long, column: XdAgileColumn) {
    if (this.agile.invalid) {
        throw LogicException("Agile is invalid.")
    }
    // The row is changed before the column, so a rejected row move leaves the state field
    // untouched.
    addIssueToRow(issue, swimlaneId)

    // State is only written when the current value isn't already one of the column's values, so a
    // card already in the column keeps its value.
    if (!column.containsIssue(issue)) {
        val stateField = agile.statePrototype!!.entity
        column.assertCanMoveIssue(issue)
        column.assertCanAddIssue(issue)
        if (stateMachineProvider.hasStateMachine(issue.project.entity, stateField)) {
            // With a state machine, every column value for the issue's project is passed instead
            // of a single value.
            stateMachineProvider.setValueWithStateMachine(issue.entity, stateField, column.getValuesForIssueProject(issue).map { it.entity })
        } else {
            column.addIssue(issue)
        }
    }
}

/**
 * Forbidden when the issue's project lacks the board's state field, or when that field can't be
 * updated in this issue.
 */
private fun XdAgileColumn.assertCanAddIssue(issue: XdIssue) {
    val stateField = agile.statePrototype!!
    stateField.getProjectCustomField(issue.project)?.also { projectField ->
        if (projectField.isAccessibleInIssue(Operation.UPDATE, issue).not()) {
            throw LocalizedForbiddenException("BoardUtil.Cant_edit_column", issue.idReadable)
        }
    } ?: throw LocalizedForbiddenException("BoardUtil.No_column_field_in_project")
}

private fun XdAgileColumn.containsIssue(issue: XdIssue): Boolean {
    return this.getValuesForIssueProject(issue).contains(agile.statePrototype!!.getValue(issue))
}

fun XdAgileColumn.addIssue(issue: XdIssue) {
    // If the column has no values for the project, firstOrNull gives null, and null is what gets
    // written.
    val value = getValuesForIssueProject(issue).firstOrNull()
    val statePrototype = agile.statePrototype!!
    statePrototype.setValue(issue, value)
}

fun XdSprint.makeOrphan(issue: XdIssue) {
    // No-op when swimlanes are hidden on the board or when no settings logic exists.
    if (!agile.showSwimlanes) {
        return
    }

    agile.swimlaneSettings?.also {
        it.settingsLogic?.makeOrphan(this, issue)
    }
}

fun XdAgile.getMakeOrphanMessage(issue: XdIssue): String? {
    if (!this.showSwimlanes) {
        return null
    }

    return this.swimlaneSettings?.settingsLogic?.getMakeOrphanMessage(issue)
}

fun XdSprint.isSwimlaneHidden(swimlaneId: Long, user: XdUser = loggedInUser.toXd()): Boolean {
    // Without per-user settings nothing is hidden; the orphan row counts as hidden only when
    // collapsed and the board's swimlane settings are enabled.
    return this.findSwimlaneSettings(user)?.let { swimlaneSettings ->
        if (swimlaneId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
            if (swimlaneSettings.orphansCollapsed) {
                return agile.swimlaneSettings?.enabled == true
            }

            return false
        }

        return swimlaneId in swimlaneSettings.hiddenSwimlanesSet
    } ?: false
}

fun XdSprint.setSwimlaneHidden(swimlaneId: Long, hidden: Boolean, user: XdUser = loggedInUser.toXd()) {
    // The orphan row is kept as a flag, while other rows go into the per-user hidden set.
    val swimlaneSettings = this.findOrNewSwimlaneSettings(user)
    if (swimlaneId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
        swimlaneSettings.orphansCollapsed = hidden
    } else {
        swimlaneSettings.setSwimlaneHidden(swimlaneId, hidden)
    }
}

fun XdSprint.copySortOrder(that: XdSprint) {
    that.swimlanesSortOrder = swimlanesSortOrder
    // Only sort orders of unresolved columns are cloned into the other sprint, along with the
    // swimlane order.
    val unresolvedColumns = agile.columnSettings.asIterable().filter { it.isResolved.not() }
    for (sortOrder in sortOrders.asIterable()) {
        if (sortOrder.state in unresolvedColumns) {
            sortOrder.cloneTo(that)
        }
    }
}

fun XdSprint.shouldSkipAsCardSubtask(issue: XdIssue, filter: (XdIssue) -> Boolean, swimlaneSettingsLogic: SwimlaneSettingsLogic): Boolean {
    if (!agile.hideSubtasksOfCards) {
        return false
    }

    val parent = issue.parent
    return isSprintCard(parent, filter, swimlaneSettingsLogic)
}

fun XdSprint.shouldSkipAsCardSubtaskForParent(parent: XdIssue, sprintLogic: XdSprintLogic, swimlaneSettingsLogic: SwimlaneSettingsLogic): Boolean {
    if (!agile.hideSubtasksOfCards) {
        return false
    }

    return isSprintCard(parent, { sprintLogic.matchesIssue(this, it) }, swimlaneSettingsLogic)
}

/**
 * A subtask is skipped only when its parent is non-null, passes the filter and isn't itself a
 * swimlane, so top-level issues are never skipped.
 */
private fun isSprintCard(parent: XdIssue?, filter: (XdIssue) -> Boolean, swimlaneSettingsLogic: SwimlaneSettingsLogic): Boolean {
    return parent != null &&
            filter(parent) &&
            !swimlaneSettingsLogic.isSwimlane(parent)
}
