// Stand-in for the YouTrack tracker: user services (guest, registration, general profile) and unique names.
package jetbrains.charisma.service

import jetbrains.charisma.persistence.user.UserRegistrationHandler
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.joda.time.DateTimeZone

/** The general settings of a user's profile. */
class GeneralUserProfile(val timeZone: DateTimeZone, val dateFieldFormat: String?)

/** Bean "userProfileService". */
open class UserProfileService {
    fun getGeneralUserProfile(user: Entity): GeneralUserProfile = user.toXd<XdUser>().let { xd ->
        GeneralUserProfile(xd.timezoneId?.let { DateTimeZone.forID(it) } ?: DateTimeZone.getDefault(), xd.dateFieldFormat)
    }
}

val userProfileService: UserProfileService get() = ServiceLocator.getBean("userProfileService") as UserProfileService

/** Bean "userService": the guest, and registration of new users (tells the registration handlers). */
open class UserService(private val registrationHandlers: List<UserRegistrationHandler>) {
    val guest: Entity get() = security.guest

    /** The guest user if there is one. */
    fun checkGuest(): Entity? = XdUser.all().asSequence().firstOrNull { it.login == Security.GUEST_LOGIN }?.entity

    /** Tells the handlers about a new user (the super-user as such). */
    fun register(user: Entity) = registrationHandlers.forEach {
        if (security.isSuperUser(user)) it.registerSuperUser(user) else it.register(user)
    }
}

val userService: UserService get() = ServiceLocator.getBean("userService") as UserService

object UniqueNameUtil {
    /** [name] if [isUnique] accepts it, else the first of "name 2", "name 3"... it accepts. */
    @JvmStatic
    fun generateUniqueName(name: String, isUnique: _FunctionTypes._return_P1_E0<Boolean, String>): String =
        if (isUnique.invoke(name)) name else generateSequence(2) { it + 1 }.map { "$name $it" }.first { isUnique.invoke(it) }
}
