/*
 * Property reference that works as a function from Agile to swimlaneSettings.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure17 = Agile::swimlaneSettings
