package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile

/**
 * Sprint logic for an agile with explicit sprint scheme and disabled sprints.
 */
class ExplicitNoSprintsLogicImpl(agile: XdAgile) : ExplicitSprintLogic(agile) {
    override fun migrate(agile: XdAgile) {
        if (!agile.isExplicit) {
            if (agile.disableSprints) {
                jetbrains.youtrack.agile.sprint.logic.ChangeAgileSettingsUtil.migrateAgileToNoSprintsImplicitScheme(agile)
            } else {
                jetbrains.youtrack.agile.sprint.logic.ChangeAgileSettingsUtil.migrateAgileFromExplicitLinkToQuery(agile)
            }
        }
    }
}
