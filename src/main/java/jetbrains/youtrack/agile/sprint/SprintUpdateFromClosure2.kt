/*
 * Exposes the Sprint start property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

internal val SprintUpdateFromClosure2 = Sprint::start
