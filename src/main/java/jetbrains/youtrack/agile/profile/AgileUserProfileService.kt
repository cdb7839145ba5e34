/*
 * Gives access to a user's agile profile and also extends AgileUserProfileMPSBridge.
 */
package jetbrains.youtrack.agile.profile

import jetbrains.youtrack.agile.plugin.AgileUserProfileMPSBridge
import jetbrains.youtrack.persistent.XdUser

interface AgileUserProfileService: AgileUserProfileMPSBridge {
    fun getProfile(xdUser: XdUser) : AgileUserProfile
}
