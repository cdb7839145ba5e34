/*
 * Helpers for board cells: placing an issue at a cell's position in its sprint, and looking up the
 * workflow state machine service.
 */
@file:JvmName("CellIssuesOrderKt")

package jetbrains.youtrack.agile.sprint.cell

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.moveIssue
import jetbrains.youtrack.api.workflow.StateMachineProvider
import jetbrains.youtrack.persistent.XdIssue

internal fun BoardCell.move(leading: XdIssue?, issue: XdIssue) {
    // An issue the sprint does not match is added first, so moveIssue can place it in the cell's
    // row and column after leading.
    if (!sprint.agile.sprintLogic.matchesIssue(sprint, issue)) {
        sprint.addIssue(issue)
    }
    sprint.moveIssue(issue, row!!.entityLocalId,
            column!!.agileColumn!!.xdEntity,
            leading)
}

val stateMachineProvider: StateMachineProvider
    get() = ServiceLocator.getBean("stateMachineProvider") as StateMachineProvider
