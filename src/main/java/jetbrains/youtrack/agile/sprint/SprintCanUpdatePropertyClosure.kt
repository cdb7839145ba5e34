/*
 * Exposes the Sprint issues property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

internal val SprintCanUpdatePropertyClosure = Sprint::issues
