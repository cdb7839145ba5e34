/*
 * Reads and edits a sprint's issue set through the board's sprint logic. Reads drop drafts and
 * deleted issues first. They can then narrow by a query parsed against the board's projects, and
 * by the logged-in user's permissions. Adding a non-swimlane issue removes it from the board's
 * other sprints. Removing a swimlane also removes its subtasks and its entry in the swimlane
 * order.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.persistent.IEntityContainer
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.charisma.smartui.parser.searchRequest.ParseErrorException
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.core.dataStructures.hash.LongHashSet
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.subtasks
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect

/**
 * A query that fails to parse empties the result, or throws if failOnError is set. Permissions are
 * applied after the query narrows the set.
 */
fun XdSprint.getReportedIssues(query: String? = null, secured: Boolean = false, failOnError: Boolean = false): XdQuery<XdIssue> {
  val issues = permissions.excludeDraftsAndDeleted(agile.sprintLogic.getIssues(this).entityIterable).asQuery(XdIssue)
  val filteredIssues = if (query?.isNotEmpty() == true) issues intersect findIssues(query, failOnError).first else issues
  return if (secured) {
    permissions.apply(loggedInUser, filteredIssues.entityIterable).asQuery(XdIssue)
  } else {
    filteredIssues
  }
}

/**
 * Here parse errors always throw. The sprint logic's sort order is used unless the query names its
 * own, and the order actually used is returned with the issues.
 */
fun XdSprint.getReportedIssuesSorted(query: String? = null): Pair<XdQuery<XdIssue>, Iterable<SortProperty>> {
  val sprintLogic = agile.sprintLogic
  var issues = permissions.excludeDraftsAndDeleted(sprintLogic.getIssues(this).entityIterable).asQuery(XdIssue)
  var sortProperties = sprintLogic.sortProperties
  if (query?.isNotEmpty() == true) {
    val parseResult = findIssues(query, true)
    val props = parseResultUtil.getSortProperties(parseResult.second, null, false)
    if (props.isNotEmpty()) {
      sortProperties = props
    }
    issues = issues intersect parseResult.first
  }
  val sorted = parseResultUtil.sort(issues.entityIterable, sortProperties, Context()).asQuery(XdIssue)
  return sorted to sortProperties
}

/**
 * Issues from projects outside the board are rejected. An issue the sprint already matches is left
 * as it is.
 */
fun XdSprint.addIssue(issue: XdIssue) {
  if (!this.agile.projects.contains(issue.project)) {
    throw LogicException(localizer.localizedMsg("Sprint.Issue_s_project_doesn_t_match_this_agile"))
  }
  val sprintLogic = this.agile.sprintLogic
  if (sprintLogic.matchesIssue(this, issue)) {
    return
  }
  sprintLogic.addExplicitIssue(this, issue)
  sprintLogic.tweakAddedIssue(this, issue)
  // Afterwards a non-swimlane issue stays only in this sprint among those that match it. Swimlanes
  // are not removed from other sprints.
  if (!agile.swimlaneSettingsLogic.isSwimlane(issue)) {
    sprintLogic.getIssueSprints(issue).exclude(this).asIterable().forEach { it.removeIssue(issue) }
  }
}

/**
 * A swimlane is removed together with its whole subtask tree.
 */
fun XdSprint.removeIssue(issue: XdIssue) {
  val sprintLogic = agile.sprintLogic
  if (agile.swimlaneSettingsLogic.isSwimlane(issue)) {
    issue.forItAndAllSubtasks { sprintLogic.removeIssue(this, it) }
    val swimlanesOrder = OrderedIssuesIterable<IEntityContainer<*>>(swimlanesOrder)
    // The swimlane's id is dropped so the stored order lists no removed swimlane.
    swimlanesSortOrder = swimlanesOrder.removeFromOrder(listOf(issue.entityLocalId))
  } else {
    sprintLogic.removeIssue(this, issue)
  }
}

/**
 * Subtasks that are themselves swimlanes stay in the sprint. The walk still continues through
 * them, so their own non-swimlane subtasks are removed.
 */
fun XdSprint.removeIssueWithoutSwimlanes(issue: XdIssue) {
  val sprintLogic = agile.sprintLogic
  val swimlaneSettingsLogic = agile.swimlaneSettingsLogic
  if (swimlaneSettingsLogic.isSwimlane(issue)) {
    issue.forItAndAllSubtasks {
      if (it == issue || !swimlaneSettingsLogic.isSwimlane(it)) {
        sprintLogic.removeIssue(this, it)
      }
    }
    val swimlanesOrder = OrderedIssuesIterable<IEntityContainer<*>>(swimlanesOrder)
    swimlanesSortOrder = swimlanesOrder.removeFromOrder(listOf(issue.entityLocalId))
  } else {
    sprintLogic.removeIssue(this, issue)
  }
}

/**
 * Visited local ids make each issue get the action once, even when it is reached twice or through
 * a subtask cycle.
 */
private fun XdIssue.forItAndAllSubtasks(visited: LongHashSet = LongHashSet(), action: (XdIssue) -> Unit) {
  val issueLocalId = this.entityLocalId
  if (visited.contains(issueLocalId)) {
    return
  }
  action(this)
  visited.add(issueLocalId)
  this.subtasks.asIterable().forEach { it.forItAndAllSubtasks(visited, action) }
}

infix fun XdSprint.containsIssue(issue: XdIssue?): Boolean =
        issue != null && this.agile.sprintLogic.matchesIssue(this, issue)

/**
 * The parse result is returned too, so callers can read its sort properties.
 */
private fun XdSprint.findIssues(query: String, failOnError: Boolean): Pair<XdQuery<XdIssue>, IParseResult> {
  val ctx = Context()
  val parseResult = parser.parse(agile.projects.entityIterable, query, ctx as IContext)
  val errors = parseResult.syntaxErrors.toList()
  if (errors.isNotEmpty()) {
    if (failOnError) {
      throw ParseErrorException(errors, ctx, "Sprint.query", "Can't parse sprint query")
    }
    return emptyQuery(XdIssue) to parseResult
  }
  return (parseResult.getIssues(ctx as IContext, loggedInUser).asQuery(XdIssue) to parseResult)
}
