/*
 * Exposes the Sprint finish property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

internal val SprintUpdateFromClosure3 = Sprint::finish
