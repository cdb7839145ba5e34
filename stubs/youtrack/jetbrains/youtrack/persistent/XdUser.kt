// Stand-in for the YouTrack tracker: users, the super-user, user groups and the roles granted to groups (per project or globally).
package jetbrains.youtrack.persistent

import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.charisma.persistent.security
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTimeZone

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)

    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var banned by xdBooleanProp()
    /** Time zone id (e.g. "Europe/Berlin"); the server's zone when unset. */
    var timezoneId by xdStringProp()
    /** Name of the date format the user reads dates in (see DateFormatter). */
    var dateFieldFormat by xdStringProp()

    val isGuest: Boolean get() = entity == security.guest
    val visibleName: String get() = fullName?.takeIf { it.isNotEmpty() } ?: login

    /** The groups the user is a member of. */
    val groups: Sequence<XdUserGroup> get() = XdUserGroup.all().asSequence().filter { it.users.contains(this) }

    val profile: UserProfile get() = UserProfile(this)

    fun hasPermission(permission: Permission): Boolean = security.hasPermission(entity, permission, null)

    fun hasPermissionInProject(permission: Permission, project: XdProject): Boolean = security.hasPermission(entity, permission, project.entity)
}

/** The user's settings as the tracker shows them in the profile. */
class UserProfile(private val user: XdUser) {
    /** The unarchived projects the user can read issues of, by name. */
    val relatedProjects: List<XdProject>
        get() = security.getProjects(user.entity, Permission.READ_ISSUE, false).map { it.toXd<XdProject>() }
}

fun XdUser.timezone(): DateTimeZone = userProfileService.getGeneralUserProfile(entity).timeZone

/** The super-user ("root"): may do everything. */
class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>("SuperUser", LegacyStoreContainer)
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    val users by xdLink0_N(XdUser)
}

/** A role: a named set of permissions (names of [Permission] constants, comma-separated). */
class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>("Role", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var permissionNames by xdStringProp()

    val permissions: Set<String> get() = permissionNames.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}

/** A grant of a role to a group, in one project or (no project) in all projects and globally. */
class XdRoleGrant(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRoleGrant>("RoleGrant", LegacyStoreContainer)

    var group by xdLink1(XdUserGroup)
    var role by xdLink1(XdRole)
    var project by xdLink0_1(XdProject)
}
