/*
 * Exposes the Sprint isDefault property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

internal val SprintUpdateFromClosure6 = Sprint::isDefault
