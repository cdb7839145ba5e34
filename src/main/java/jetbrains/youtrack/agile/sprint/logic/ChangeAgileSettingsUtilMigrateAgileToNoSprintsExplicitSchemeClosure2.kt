/*
 * Like the version without the 2 suffix, it clears the links of all non-current sprints and
 * deletes them. Afterwards it rebuilds sprint-to-issue links from the given prototype and query.
 */
package jetbrains.youtrack.agile.sprint.logic

import java.util.concurrent.ConcurrentLinkedDeque

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint

import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.toList

internal class ChangeAgileSettingsUtilMigrateAgileToNoSprintsExplicitSchemeClosure2(private val container: UserActionJobContainer,
                                                                                    private val agile: XdAgile,
                                                                                    private val currentSprint: XdSprint?,
                                                                                    private val prototype: XdCustomFieldPrototype?,
                                                                                    private val query: String) : Runnable {
    override fun run() {
        // The queue excludes the current sprint so that its links survive. With a null
        // currentSprint, every sprint is queued.
        ChangeAgileSettingsUtil.clearSprintLinks(container, agile,
                ConcurrentLinkedDeque((currentSprint?.let { agile.sprints.exclude(it) } ?: agile.sprints).toList()),
                Runnable {
                    // Deleting runs first, so links are added only for the sprints that remain.
                    ChangeAgileSettingsUtil.removeAllSprintsExceptCurrent(currentSprint)
                    ChangeAgileSettingsUtil.addLinksFromSprintsToIssues(agile, prototype, query)
                }
        )
    }
}
