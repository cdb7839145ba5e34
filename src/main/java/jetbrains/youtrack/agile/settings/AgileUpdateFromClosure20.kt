/*
 * Property reference that works as a function from Agile to reportSettings.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure20 = Agile::reportSettings
