/*
 * Exposes the Sprint archived property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

internal val SprintUpdateFromClosure5 = Sprint::archived
