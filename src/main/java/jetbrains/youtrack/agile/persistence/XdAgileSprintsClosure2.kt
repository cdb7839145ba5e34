/*
 * Stores Kotlin's reference to the XdSprint agile property, callable as a getter.
 */
package jetbrains.youtrack.agile.persistence

internal val XdAgileSprintsClosure2 = XdSprint::agile
