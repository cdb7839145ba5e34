/*
 * Exposes the Sprint name property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

internal val SprintUpdateFromClosure = Sprint::name
