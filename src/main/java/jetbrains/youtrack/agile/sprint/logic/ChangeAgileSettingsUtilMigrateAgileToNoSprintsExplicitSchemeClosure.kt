/*
 * Moves an agile to the explicit scheme with sprints disabled. It clears the links of every sprint
 * except the current one, then deletes all those other sprints.
 */
package jetbrains.youtrack.agile.sprint.logic

import java.util.concurrent.ConcurrentLinkedDeque

import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint

import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.toList

internal class ChangeAgileSettingsUtilMigrateAgileToNoSprintsExplicitSchemeClosure(private val container: UserActionJobContainer,
                                                                                   private val agile: XdAgile,
                                                                                   private val currentSprint: XdSprint?) : Runnable {
    override fun run() {
        // When currentSprint is null, the queue holds every sprint. Deletion sits in the finish
        // callback, so it runs only after the last link is cleared.
        ChangeAgileSettingsUtil.clearSprintLinks(container, agile,
                ConcurrentLinkedDeque((currentSprint?.let { agile.sprints.exclude(it) } ?: agile.sprints).toList()),
                Runnable { ChangeAgileSettingsUtil.removeAllSprintsExceptCurrent(currentSprint) }
        )
    }
}
