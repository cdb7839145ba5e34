/*
 * Exposes the Sprint goal property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

internal val SprintUpdateFromClosure4 = Sprint::goal
