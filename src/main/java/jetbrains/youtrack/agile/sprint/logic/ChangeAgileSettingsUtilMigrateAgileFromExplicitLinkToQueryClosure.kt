/*
 * Migrates an agile from explicit sprint links to query-based sprints. It first handles archived
 * sprints for the sync field, then clears the links of every sprint.
 */
package jetbrains.youtrack.agile.sprint.logic

import java.util.concurrent.ConcurrentLinkedDeque

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.youtrack.agile.persistence.XdAgile

import kotlinx.dnq.query.toList

internal class ChangeAgileSettingsUtilMigrateAgileFromExplicitLinkToQueryClosure(private val agile: XdAgile,
                                                                                 private val syncField: XdCustomFieldPrototype?,
                                                                                 private val container: UserActionJobContainer) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.processArchivedSprints(agile, syncField)
        // toList takes a snapshot of the sprints into a concurrent queue that clearSprintLinks
        // drains job by job. The callback is null, so nothing runs after the last sprint.
        ChangeAgileSettingsUtil.clearSprintLinks(container, agile, ConcurrentLinkedDeque(agile.sprints.toList()), null)
    }
}
