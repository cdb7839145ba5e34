/*
 * Property reference that works as a function from ColorCoding to its agile.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure11 = ColorCoding::agile
