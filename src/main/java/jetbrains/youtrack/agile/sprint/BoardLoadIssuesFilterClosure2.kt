/*
 * Predicate that delegates to the captured sprint logic, accepting an issue when matchesIssue says
 * it matches the captured sprint.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.logic.XdSprintLogic
import jetbrains.youtrack.persistent.XdIssue

internal class BoardLoadIssuesFilterClosure2(private val sprintLogic: XdSprintLogic, private val xdSprint: XdSprint) : Function1<XdIssue, Boolean> {
    override fun invoke(it: XdIssue): Boolean = sprintLogic.matchesIssue(xdSprint, it)
}
