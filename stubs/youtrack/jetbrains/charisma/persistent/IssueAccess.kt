// Stand-in for the YouTrack tracker: issue access checks (IssueImpl, IssueAccessUtil, the "permissions" bean) over the security model.
package jetbrains.charisma.persistent

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/** The legacy view of issues (entity type "Issue"). */
open class IssueImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("Issue", this)

    fun isAccessible(operation: Operation, user: Entity?, issue: Entity): Boolean = security.isIssueAccessible(operation, user, issue)
}

object IssueAccessUtil {
    /** The groups an issue is visible to (when restricted). */
    fun interface GroupsGetter {
        fun get(): Iterable<Entity>
    }

    /** The users an issue is visible to (when restricted). */
    fun interface UsersGetter {
        fun get(): Iterable<Entity>
    }

    /**
     * Whether the user may do the operation on a reported issue of the project; when visibility groups or users are given
     * (and any), the user must also be one of the users or in one of the groups.
     */
    @JvmStatic
    fun isAccessibleNonDraft(issue: Entity, operation: Operation, user: Entity, groupsGetter: GroupsGetter?, usersGetter: UsersGetter?, project: Entity): Boolean {
        if (!security.hasPermission(user, Permission.forIssue(operation), project)) return false
        val groups = groupsGetter?.get()?.toList().orEmpty()
        val users = usersGetter?.get()?.toList().orEmpty()
        if (groups.isEmpty() && users.isEmpty() || security.isSuperUser(user)) return true
        return user in users || user.toXd<XdUser>().groups.any { it.entity in groups }
    }
}

/** Filters issues by what a user may see (bean "permissions"). */
open class IssuePermissions {
    /** The issues the user may read. */
    fun apply(user: Entity?, issues: Iterable<Entity>): List<Entity> = issues.filter { security.isIssueAccessible(Operation.READ, user, it) }

    /** The reported, not removed issues. */
    fun excludeDraftsAndDeleted(issues: Iterable<Entity>): Iterable<Entity> = Iterable { issues.filter { !EntityOperations.isRemoved(it) && it.toXd<XdIssue>().isReported }.iterator() }
}

/** Something holding an entity (an issue, a swimlane) by local id. */
interface IEntityContainer<T> {
    val entityLocalId: Long
    val wrappedEntity: T?
}

/** Called when an issue is copied, to copy what the plug-in keeps of it. */
interface IssueCopyHandler {
    fun handle(from: Entity, to: Entity)
}

/** The legacy view of the application's metadata (entity type "ApplicationMetaData"). */
open class ApplicationMetaDataImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("ApplicationMetaData", this)

    fun saveAsAppliedRefactoring(name: String, applicationMetaData: Entity) =
        applicationMetaData.toXd<XdApplicationMetaData>().saveAsApplied(name)
}
