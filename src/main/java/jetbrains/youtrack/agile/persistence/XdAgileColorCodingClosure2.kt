/*
 * Stores Kotlin's reference to the XdCardColorCoding agile property, callable as a getter.
 */
package jetbrains.youtrack.agile.persistence

internal val XdAgileColorCodingClosure2 = XdCardColorCoding::agile
