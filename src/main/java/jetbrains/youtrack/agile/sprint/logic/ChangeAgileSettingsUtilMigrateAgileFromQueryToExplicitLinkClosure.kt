/*
 * Restores explicit sprint-to-issue links for an agile. It uses the old sync field and old query
 * to pick each sprint's issues, delegating all work to addLinksFromSprintsToIssues.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.XdAgile

internal class ChangeAgileSettingsUtilMigrateAgileFromQueryToExplicitLinkClosure(private val agile: XdAgile,
                                                                                 private val oldSyncField: XdCustomFieldPrototype?,
                                                                                 private val oldQuery: String) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.addLinksFromSprintsToIssues(agile, oldSyncField, oldQuery)
    }

}
