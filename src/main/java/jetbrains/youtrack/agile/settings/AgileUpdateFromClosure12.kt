/*
 * Property reference that works as a function from Agile to visibleForProjectBased.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure12 = Agile::visibleForProjectBased
