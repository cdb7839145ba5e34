/*
 * Keeps each sprint's issues as an explicit stored set: membership queries read sprint.issues, and
 * adding or removing an issue edits that set. Implicit issues are always empty, and the query
 * context passed to these methods is never used. Moving an issue between sprints is allowed with
 * board update access or project issue-update permission.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect

abstract class ExplicitSprintLogic(agile: XdAgile) : AbstractSprintLogic(agile) {
    override val isExplicit: Boolean = true

    override fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean {
        // Board update access short-circuits; otherwise UPDATE_ISSUE in the issue's own project
        // decides.
        if (agile.isAccessible(Operation.UPDATE, user)) return true
        return user.hasPermissionInProject(Permission.UPDATE_ISSUE, issue.project)
    }

    /**
     * Intersecting with this board's sprints drops sprints the issue has on other boards.
     */
    override fun getIssueSprints(issue: XdIssue) = issue.sprints intersect agile.sprints

    override fun getExplicitIssues(sprint: XdSprint): XdQuery<XdIssue> = sprint.issues

    override fun getImplicitIssues(sprint: XdSprint) = XdIssue.emptyQuery()

    override fun getIssues(context: IContext): XdQuery<XdIssue> {
        // flatMapDistinct returns an issue in two sprints of this board only once.
        return agile.sprints.flatMapDistinct(XdSprint::issues)
    }

    override fun getIssues(sprint: XdSprint, context: IContext): XdQuery<XdIssue> = getExplicitIssues(sprint)

    override fun getIssuesIgnoreQuery(sprint: XdSprint): XdQuery<XdIssue> = getExplicitIssues(sprint)

    /**
     * Nothing needs adjusting here because the add to sprint.issues alone defines membership.
     */
    override fun tweakAddedIssue(sprint: XdSprint, issue: XdIssue) {
        // do nothing
    }

    override fun matchesIssue(sprint: XdSprint, issue: XdIssue, context: IContext): Boolean {
        return sprint.issues.contains(issue)
    }

    override fun matchesIssueIgnoreQuery(sprint: XdSprint, issue: XdIssue): Boolean {
        return matchesIssue(sprint, issue)
    }

    override fun removeIssue(sprint: XdSprint, issue: XdIssue) {
        sprint.issues.remove(issue)
    }

    override fun tryRemoveIssue(sprint: XdSprint, issue: XdIssue) {
        // Nothing is checked first, so this performs the same removal as removeIssue.
        removeIssue(sprint, issue)
    }

    override fun addExplicitIssue(sprint: XdSprint, issue: XdIssue) {
        sprint.issues.add(issue)
    }

    /**
     * A fresh empty list is returned on each access, so no sort properties are offered.
     */
    override val sortProperties: Iterable<SortProperty>
        get() = listOf()


}
