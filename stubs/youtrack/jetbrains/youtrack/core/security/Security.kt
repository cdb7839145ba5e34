// Stand-in for the YouTrack tracker: operations, permissions and the permission checks (bean "security").
package jetbrains.youtrack.core.security

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdRoleGrant
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

enum class Operation { READ, UPDATE, LINK }

/** A permission a role may hold; [operation] is the kind of access it gives (the guest may only read). */
enum class Permission(val operation: Operation) {
    READ_PROJECT(Operation.READ),
    UPDATE_PROJECT(Operation.UPDATE),
    READ_ISSUE(Operation.READ),
    CREATE_ISSUE(Operation.UPDATE),
    UPDATE_ISSUE(Operation.UPDATE),
    LINK_ISSUE(Operation.LINK),
    PRIVATE_READ_ISSUE(Operation.READ),
    PRIVATE_UPDATE_ISSUE(Operation.UPDATE),
    SHARE_WATCH_FOLDER(Operation.UPDATE),
    ADMIN_READ_APP(Operation.READ),
    ADMIN_UPDATE_APP(Operation.UPDATE);

    companion object {
        fun forIssue(operation: Operation) = when (operation) {
            Operation.READ -> READ_ISSUE
            Operation.UPDATE -> UPDATE_ISSUE
            Operation.LINK -> LINK_ISSUE
        }
    }
}

/**
 * A user may do what the roles granted to its groups allow: a grant with a project counts in that project, one without
 * a project counts everywhere (and for global permissions). The super-user may do everything, a banned user nothing,
 * the guest only what reads.
 */
open class Security {
    enum class CustomFieldsAccess { UNSORTED_READ, UNSORTED_WRITE_WITH_REMOVED }

    /** The guest user (login "guest"), created when the data has none. */
    val guest: Entity
        get() = XdUser.all().asSequence().firstOrNull { it.login == GUEST_LOGIN }?.entity ?: XdUser.new { login = GUEST_LOGIN; fullName = "Guest" }.entity

    fun isSuperUser(user: Entity) = user.type == XdSuperUser.entityType

    fun hasPermission(user: Entity?, permission: Permission, project: Entity?): Boolean {
        if (user == null) return false
        if (isSuperUser(user)) return true
        val xdUser = user.toXd<XdUser>()
        if (xdUser.banned || xdUser.isGuest && permission.operation != Operation.READ) return false
        val groups = xdUser.groups.toSet()
        return XdRoleGrant.all().asSequence().any { grant ->
            grant.group in groups && permission.name in grant.role.permissions && grant.project.let { it == null || it.entity == project }
        }
    }

    fun hasPermissionInAtLeastOneProject(user: Entity?, permission: Permission, projects: Iterable<Entity>) =
        projects.any { hasPermission(user, permission, it) }

    /** The projects (by name) the user has the permission in; archived ones only if asked for. */
    fun getProjects(user: Entity, permission: Permission, includeArchived: Boolean): List<Entity> =
        XdProject.all().asSequence()
            .filter { (includeArchived || !it.archived) && hasPermission(user, permission, it.entity) }
            .sortedBy { it.name }
            .map { it.entity }
            .toList()

    fun getProjectsUnordered(user: Entity, permission: Permission, includeArchived: Boolean): Collection<Entity> =
        getProjects(user, permission, includeArchived).toSet()

    fun isProjectAccessible(operation: Operation, user: Entity?, project: Entity): Boolean = when (operation) {
        Operation.READ -> hasPermission(user, Permission.READ_PROJECT, project) || hasPermission(user, Permission.READ_ISSUE, project)
        else -> hasPermission(user, Permission.UPDATE_PROJECT, project)
    }

    /** A draft is the business of its owner only; a reported issue needs the operation's issue permission in its project. */
    fun isIssueAccessible(operation: Operation, user: Entity?, issue: Entity): Boolean {
        val xdIssue = issue.toXd<XdIssue>()
        if (!xdIssue.isReported) return user != null && (isSuperUser(user) || xdIssue.draftOwner?.entity == user)
        return hasPermission(user, Permission.forIssue(operation), xdIssue.project.entity)
    }

    /** The project custom fields the user may read (or write) in their projects. */
    fun getPermittedProjectCustomFields(user: Entity?, access: CustomFieldsAccess): List<XdProjectCustomField> =
        XdProjectCustomField.all().asSequence().filter {
            val permission = if (access == CustomFieldsAccess.UNSORTED_READ) it.prototype.readPermission else it.prototype.writePermission
            hasPermission(user, permission, it.project.entity)
        }.toList()

    companion object {
        const val GUEST_LOGIN = "guest"
    }
}
