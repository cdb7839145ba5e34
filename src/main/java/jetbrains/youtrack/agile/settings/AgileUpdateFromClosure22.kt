/*
 * Property reference that works as a function from Agile to sprintsSettings.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure22 = Agile::sprintsSettings
