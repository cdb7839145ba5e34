/*
 * Property reference that works as a function from Agile to columnSettings.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure21 = Agile::columnSettings
