/*
 * Property reference that works as a function from Agile to its colorCoding.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure10 = Agile::colorCoding
