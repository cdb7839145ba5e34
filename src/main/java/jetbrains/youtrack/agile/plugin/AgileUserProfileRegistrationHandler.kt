/*
 * Spring component that gives each newly registered user an agile profile, creating it from the
 * raw entity converted to the matching typed user.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.persistence.user.UserRegistrationHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdInaccessibleAgileUserProfile
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class AgileUserProfileRegistrationHandler : UserRegistrationHandler {
    override fun register(user: Entity) {
        XdAgileUserProfile.new(user.toXd<XdUser>())
    }

    /**
     * The super user receives the inaccessible profile variant instead of the regular one.
     */
    override fun registerSuperUser(user: Entity) {
        XdInaccessibleAgileUserProfile.new(user.toXd<XdSuperUser>())
    }
}
