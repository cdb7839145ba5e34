/*
 * Builds explicit sprint links from the given query. It passes no sync field, so only the query
 * selects the issues.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile

internal class ChangeAgileSettingsUtilMigrateAgileMigrateFromNoSprintToExplicitSchemeClosure(private val agile: XdAgile,
                                                                                             private val query: String) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.addLinksFromSprintsToIssues(agile, null, query)
    }
}
