/*
 * Checks that the current user may update both the issue and the swimlane's field in it, and
 * throws ForbiddenException with the same message in either case.
 */
@file:JvmName("XdAttributeBasedSwimlaneSettingsKt")

package jetbrains.youtrack.agile.persistence.swimlane

import javax.ws.rs.ForbiddenException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue

fun assertCanUpdateField(settings: XdAttributeBasedSwimlaneSettings, issue: XdIssue) {
    if (!issue.isAccessible(Operation.UPDATE)) {
        throw ForbiddenException(Localization.cantEditField(issue.idReadable))
    }

    // Skipped when no custom field is set or it has no project field for the issue's project, so
    // only issue-level update access is then required.
    settings.field?.getProjectCustomField(issue.project)?.let { projectField ->
        if (!projectField.isAccessibleInIssue(Operation.UPDATE, issue)) {
            throw ForbiddenException(Localization.cantEditField(issue.idReadable))
        }
    }
}
