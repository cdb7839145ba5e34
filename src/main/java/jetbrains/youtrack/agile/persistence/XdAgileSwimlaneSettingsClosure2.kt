/*
 * Stores Kotlin's reference to the imported XdSwimlaneSettings parent property, callable as a
 * getter.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings

internal val XdAgileSwimlaneSettingsClosure2 = XdSwimlaneSettings::parent
