/*
 * Holds a property reference that reads whether a project version is archived.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion

internal val ChangeAgileSettingsUtilCreateMissingSprintsClosure2 = XdProjectVersion::archived
