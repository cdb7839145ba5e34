// Stand-in for the YouTrack tracker: the current user bean, the legacy user view (UserImpl), drafts and user registration handlers.
package jetbrains.charisma.persistence.user

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.security
import jetbrains.charisma.service.GeneralUserProfile
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** Bean "currentUser": the user the current request or job runs as, the guest when none. */
open class CurrentUserProvider {
    fun get(): TransientEntity = principalManager.principal ?: security.guest as TransientEntity

    val generalProfile: GeneralUserProfile get() = userProfileService.getGeneralUserProfile(get())
}

/** The legacy view of users (entity types "User" and "SuperUser"). */
open class UserImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("User", this)

    fun isGuest(user: Entity): Boolean = user.toXd<XdUser>().isGuest

    fun isBanned(user: Entity): Boolean = user.toXd<XdUser>().banned

    fun getVisibleName(user: Entity): String = user.toXd<XdUser>().visibleName

    fun getVisibleNameWithLogin(user: Entity): String = user.toXd<XdUser>().let { "${it.visibleName} (${it.login})" }

    fun getUserGroups(user: Entity): List<Entity> = user.toXd<XdUser>().groups.map { it.entity }.toList()

    fun hasPermission(permission: Permission, user: Entity): Boolean = security.hasPermission(user, permission, null)

    fun hasPermission(permission: Permission, project: Entity?, user: Entity): Boolean = security.hasPermission(user, permission, project)

    fun hasPermissionInAtLeastOneProject(permission: Permission, projects: Iterable<Entity>, user: Entity): Boolean =
        security.hasPermissionInAtLeastOneProject(user, permission, projects)

    fun getPermittedProjectCustomFields(access: Security.CustomFieldsAccess, user: Entity): List<Entity> =
        security.getPermittedProjectCustomFields(user, access).map { it.entity }

    companion object {
        @JvmStatic
        fun findUser(login: String): Entity? = XdUser.all().asSequence().firstOrNull { it.login == login }?.entity

        /** The users, less the banned ones unless [withBanned]. */
        @JvmStatic
        fun filterBanned(users: Iterable<Entity>, withBanned: Boolean): List<Entity> = users.filter { withBanned || !it.toXd<XdUser>().banned }
    }
}

/** The drafts (issues not reported yet) of a user, newest first, and where new drafts go. */
class DraftsProvider(private val user: Entity) {
    val orderedDrafts: List<Entity>
        get() = XdIssue.all().asSequence().filter { !it.isReported && it.draftOwner?.entity == user }.sortedByDescending { it.created }.map { it.entity }.toList()

    /** A new draft of the user in the project. */
    fun getNewDraft(project: Entity): Entity = XdIssue.new {
        this.project = project.toXd()
        draftOwner = user.toXd()
        created = System.currentTimeMillis()
    }.entity

    /** The project of the issue the user reported last. */
    val lastCreatedIssueProject: Entity?
        get() = XdIssue.all().asSequence().filter { it.isReported && it.reporter?.entity == user }.maxByOrNull { it.created }?.project?.entity

    /** The first project of the user's profile. */
    val userFolderProject: Entity? get() = user.toXd<XdUser>().profile.relatedProjects.firstOrNull()?.entity
}

/** Told when a user (or the super-user) is registered. */
interface UserRegistrationHandler {
    fun register(user: Entity)
    fun registerSuperUser(user: Entity)
}
