/*
 * Property reference that works as a function from Agile to its projects.
 */
package jetbrains.youtrack.agile.settings

internal val AgileUpdateFromClosure = Agile::projects
