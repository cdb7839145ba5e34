// Stand-in for the YouTrack tracker: the legacy views of issue folders (projects, saved queries) and projects.
package jetbrains.youtrack.core.persistent

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.toXd

/** An issue folder ("IssueFolder"): a project or a saved query. */
open class IssueFolderImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("IssueFolder", this)

    /** A project by its project permissions; a saved query for its owner (and the super-user). */
    open fun isFolderAccessible(operation: Operation, user: Entity?, folder: Entity): Boolean = when (val xd = folder.toXd<kotlinx.dnq.XdEntity>()) {
        is XdProject -> security.isProjectAccessible(operation, user, folder)
        is XdSavedQuery -> user != null && (xd.owner.entity == user || security.isSuperUser(user))
        else -> false
    }

    companion object {
        /** The name shown for a folder without one. */
        @JvmStatic
        fun getNullName(): String = "<no name>"
    }
}

open class ProjectImpl : IssueFolderImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("Project", this)

    fun isArchived(project: Entity): Boolean = project.toXd<XdProject>().archived

    fun isAccessible(operation: Operation, user: Entity?, project: Entity): Boolean = security.isProjectAccessible(operation, user, project)

    companion object {
        /** The project with the short name (any case). */
        @JvmStatic
        fun findProject(shortName: String): Entity? = XdProject.findByShortName(shortName)?.entity
    }
}
