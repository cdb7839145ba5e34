/*
 * Links a project to an agile board and decides who may see, update or remove that link.
 */
package jetbrains.youtrack.agile.settings

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectUsage
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission

open class ProjectAgileUsage(project: Project? = null, open val agile: Agile? = null) : ProjectUsage(project) {

    open fun remove() {
        // Both agile and project must be set, or the non-null assertions throw.
        DirectedAssociationSemantics.removeToMany(agile!!.entity, "projects", this.project!!.entity)
    }

    /**
     * Needs project access, plus either access to the agile (or no agile set) or app-wide admin
     * read permission.
     */
    override fun canAccess(): Boolean = super.canAccess() && ((agile?.canAccess() ?: true)
            || loggedInUser.hasPermission(Permission.ADMIN_READ_APP))

    /**
     * Same rule as canAccess, but it falls back on admin update permission.
     */
    open fun canUpdate(): Boolean = super.canAccess() && ((agile?.canAccess() ?: true)
            || loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))

}
