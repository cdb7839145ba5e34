/*
 * Migrates a board's stored sprint data to its current settings. Explicit boards with sprints
 * disabled move to the explicit no-sprints scheme.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile

class ExplicitSprintLogicImpl(agile: XdAgile) : ExplicitSprintLogic(agile) {
    override fun migrate(agile: XdAgile) {
        if (agile.isExplicit && agile.disableSprints)
            ChangeAgileSettingsUtil.migrateAgileToNoSprintsExplicitScheme(agile)

        // Non-explicit boards go to the implicit no-sprints scheme, or to the query-based scheme
        // while sprints stay enabled.
        if (!agile.isExplicit) {
            if (agile.disableSprints) {
                ChangeAgileSettingsUtil.migrateAgileToNoSprintsImplicitScheme(agile)
            } else {
                ChangeAgileSettingsUtil.migrateAgileFromExplicitLinkToQuery(agile)
            }
        }
    }
}
