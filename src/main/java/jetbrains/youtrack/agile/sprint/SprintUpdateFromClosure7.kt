/*
 * Exposes the Sprint board property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

internal val SprintUpdateFromClosure7 = Sprint::board
