package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile

/**
 * Sprint logic for an agile with explicit sprint scheme and disabled sprints.
 */
class ExplicitNoSprintsLogicImpl(agile: XdAgile) : ExplicitSprintLogic(agile) {
    override fun migrate(agile: XdAgile) {
        // Nothing happens while the agile is still explicit. Otherwise disableSprints picks the
        // target scheme.
        if (!agile.isExplicit) {
            if (agile.disableSprints) {
                ChangeAgileSettingsUtil.migrateAgileToNoSprintsImplicitScheme(agile)
            } else {
                ChangeAgileSettingsUtil.migrateAgileFromExplicitLinkToQuery(agile)
            }
        }
    }
}
