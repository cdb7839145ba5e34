/*
 * Property reference that works as a function from SwimlaneSettings to its parent.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure19 = SwimlaneSettings::parent
