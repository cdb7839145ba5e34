/*
 * Stores Kotlin's reference to the XdAgileColumn agile property, callable as a getter.
 */
package jetbrains.youtrack.agile.persistence

internal val XdAgileColumnSettingsClosure2 = XdAgileColumn::agile
