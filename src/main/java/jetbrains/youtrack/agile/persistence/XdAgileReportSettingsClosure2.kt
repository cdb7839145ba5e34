/*
 * Stores Kotlin's reference to the XdAgileReportSettings agile property, callable as a getter.
 */
package jetbrains.youtrack.agile.persistence

internal val XdAgileReportSettingsClosure2 = XdAgileReportSettings::agile
