/*
 * Supplies the sprint logic for a board without explicit membership and with sprints disabled,
 * where the board's query and its projects alone decide which cards it shows. Membership ignoring
 * the query is just "the issue's project belongs to the board", and issues are reported in the
 * board's first sprint. Removing a card always fails with a localized explanation, while the base
 * class adds the query matching on top of these rules.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.None
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf

class QueryNoSprintsLogicImpl(
  agile: XdAgile,
  query: String = agile.explicitQuery ?: ""
) : QuerySprintLogic(agile, query) {

  override fun getIssues(context: IContext): XdQuery<XdIssue> {
    return getUnsecuredQueryResult(agile.projects, context)
  }

  override fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean {
    // Either right is enough: update access to the board itself, or the update-issue permission in
    // the issue's own project.
    return agile.isAccessible(Operation.UPDATE, user) || user.hasPermissionInProject(Permission.UPDATE_ISSUE, issue.project)
  }

  override fun doRemoveIssue(sprint: XdSprint, issue: XdIssue): String? {
    // Always returns a reason, so removeIssue in the base class always throws it as a
    // LogicException and tryRemoveIssue silently does nothing.
    return localizer.localizedMsg("QueryNoSprintsLogicImpl.You_can_t_move_this_card_to_the_backlog_The_issue_matches_the_query_that_automatically_adds_cards_to_the_board")
  }

  override fun getIssueSprintsIgnoreQuery(issue: XdIssue): XdQuery<XdSprint> {
    if (!agile.projects.contains(issue.project)) {
      return XdSprint.emptyQuery()
    }
    // Every issue from a board project maps to the single first sprint, so this expects the board
    // to hold at least one sprint.
    return XdSprint.queryOf(agile.sprints.first())
  }

  override fun getIssuesIgnoreQuery(sprint: XdSprint): XdQuery<XdIssue> {
    // Builds project == p1 OR project == p2 ... starting from None, so for projects A and B it
    // matches issues of A or B.
    return XdIssue.query(
      agile.projects.asIterable().fold<XdProject, NodeBase>(None) { acc, project ->
        acc.or(XdIssue::project.eq(project))
      }
    )
  }

  override fun matchesIssueIgnoreQuery(sprint: XdSprint, issue: XdIssue): Boolean {
    return agile.projects.contains(issue.project)
  }

  override fun migrate(agile: XdAgile) {
    // The two branches exclude each other: a non-explicit board with sprints enabled gets a sprint
    // sync field, and an explicit board is moved to the explicit scheme using this logic's query.
    if (!agile.isExplicit && !agile.disableSprints) {
      ChangeAgileSettingsUtil.changeSprintSyncField(agile)
    }
    if (agile.isExplicit) {
      ChangeAgileSettingsUtil.migrateAgileMigrateFromNoSprintToExplicitScheme(agile, query)
    }
  }
}
