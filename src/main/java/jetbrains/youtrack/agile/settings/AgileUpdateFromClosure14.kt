/*
 * Property reference that works as a function from Agile to its visibleFor.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure14 = Agile::visibleFor
