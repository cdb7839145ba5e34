/*
 * Stores Kotlin's reference to the XdSprint name property, callable as a getter.
 */
package jetbrains.youtrack.agile.persistence

internal val XdAgileFindSprintClosure = XdSprint::name
