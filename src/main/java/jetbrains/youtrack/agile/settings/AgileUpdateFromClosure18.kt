/*
 * Property reference that works as a function from SwimlaneSettings to its id.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure18 = SwimlaneSettings::id
