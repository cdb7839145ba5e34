package jetbrains.youtrack.agile.persistence

import kotlin.reflect.KMutableProperty1

/**
 * Exposes the swimlane settings' parent sprint link as a reusable property reference.
 */
internal val XdSprintSwimlaneSettingsClosure2: KMutableProperty1<XdUserSwimlaneSettings, XdSprint> = XdUserSwimlaneSettings::sprint
