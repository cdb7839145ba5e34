/*
 * Property reference that works as a function from Agile to its owner.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure6 = Agile::owner
