/*
 * Maps swimlane rows to projects: each row is an attribute value whose name is a project short
 * name, so an issue belongs to the row of its own project. Moving an issue into a row reassigns
 * its project, and making it an orphan moves it to a board project that has no row. The orphan
 * checks and the move both use the same search for an orphan project the current user can create
 * issues in. Permission failures end in a Forbidden error or a localized message.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size

class ProjectBasedSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) : AttributeBasedSettingsLogic(settings) {
    /**
     * Returns null when the issue may be made an orphan; otherwise it returns the first message
     * that applies, checking in the order shown.
     */
    override fun getMakeOrphanMessage(issue: XdIssue) : String? {
        val parent = settings.parent
        return when {
            // Compares counts only: if the board has as many projects as rows, it assumes no
            // project is left for an uncategorized row.
            parent.projects.size() == settings.values.size() ->  localizer.localizedMsg("ProjectBasedSwimlaneSettingsDelegate.This_board_doesn_t_have_uncategorized_row")
            !issue.isAccessible(Operation.UPDATE) -> {
                localizer.localizedMsg("ProjectBasedSwimlaneSettingsDelegate.You_don_t_have_permissons_to_update_selected_issue")
            }
            getFirstAccessibleOrphanProject() == null ->  localizer.localizedMsg("ProjectBasedSwimlaneSettingsDelegate.You_don_t_have_permissions_to_change_selected_issue_s_project")
            else -> null
        }
    }

    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long {
        // The row id is the local id of the value's entity; an issue whose project has no row gets
        // NO_SWIMLANE_ID.
        return settings.values.query(XdAttributeValue::name eq issue.project.shortName).firstOrNull()?.entityId?.localId ?: XdSwimlaneSettings.NO_SWIMLANE_ID
    }

    private fun getFirstAccessibleOrphanProject(): XdProject? {
        val parent = settings.parent
        val rowNames = settings.stringValues.toSet()
        // Keeps board projects, in query order, whose short name matches no row name.
        val orphanProjects = parent.projects.asIterable().filter { !rowNames.contains(it.shortName) }
        val user = currentUser.get()
        return orphanProjects.firstOrNull { hasPermissionInProject(user, Permission.CREATE_ISSUE, it.entity) }
    }

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        val value = getAttributeValueById(swimlaneId)
        val projects = settings.parent.projects
        // Looks only among the board's projects, so a row naming a project outside the board ends
        // in BadRequestException.
        val project = projects.firstOrNull(XdProject::shortName eq value.name)
        if (project != null) {
            if (!issue.isAccessible(Operation.UPDATE)) {
                throw ForbiddenException(localizer.localizedMsg("ProjectBasedSwimlaneSettingsDelegate.You_do_not_have_permissions_to_edit_issue_{0}", issue.idReadable))
            }
            val currentUser = currentUser.get()

            // Moving an issue needs update rights on the issue and issue-creation rights in the
            // target project.
            if (!hasPermissionInProject(currentUser, Permission.CREATE_ISSUE, project.entity)) {
                throw ForbiddenException(localizer.localizedMsg("ProjectBasedSwimlaneSettingsDelegate.You_do_not_have_permissions_to_move_issue_to_project{0}", project.name))
            }
            issue.project = project
        } else {
            throw BadRequestException(localizer.localizedMsg("ProjectBasedSwimlaneSettingsDelegate.Can_t_find_project_with_name_{0}", value.name))
        }
    }

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        val values = settings.values
        val emptySwimlane = values.query(XdAttributeValue::name eq
                issue.project.shortName).isNotEmpty
        if (emptySwimlane) {
            // With no accessible orphan project, the issue is left unchanged and no error is
            // raised.
            val orphanProject = getFirstAccessibleOrphanProject() ?: return
            issue.project = orphanProject
        }
    }

    override fun createFilterNode(value: XdAttributeValue): NodeBase {
        // Searches all projects, not just the board's; with no match, the filter compares against
        // null.
        val project = XdProject.query(XdProject::shortName eq value.name).firstOrNull()
        return XdIssue::project eq project
    }
}
