/*
 * Looks up a sprint's swimlane settings, by default for the logged-in user.
 */
@file:JvmName("XdUserSwimlaneSettingsKt")

package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.agile.sprint.persistent.UserSwimlaneSettingsImpl
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

/**
 * Returns null when this user has no settings for this sprint.
 */
fun XdSprint.findSwimlaneSettings(user: XdUser = loggedInUser.toXd()): XdUserSwimlaneSettings? {
    return XdUserSwimlaneSettings
            .query((eq(XdUserSwimlaneSettings::sprint, this@findSwimlaneSettings) and eq(XdUserSwimlaneSettings::user, user)))
            .firstOrNull()
}

/**
 * Never returns null, because UserSwimlaneSettingsImpl.getOrCreate creates the settings when none
 * exist.
 */
fun XdSprint.findOrNewSwimlaneSettings(user: XdUser = loggedInUser.toXd()): XdUserSwimlaneSettings {
    return UserSwimlaneSettingsImpl.getOrCreate(user.entity, entity).toXd()
}
