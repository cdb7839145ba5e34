/*
 * Holds a property reference that reads the children of a field bundle of any type.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle

internal val ChangeAgileSettingsUtilCreateMissingSprintsFieldsClosure = XdFieldBundle<*>::children
