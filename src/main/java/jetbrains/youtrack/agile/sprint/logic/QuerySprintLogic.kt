/*
 * Provides the base for sprint logics whose board content comes from a saved search query. It
 * combines the subclass's "ignore query" membership with the results of parsing the query over the
 * board's projects. Parse results are cached per combination of projects and query text. Adding a
 * card changes the issue so that it satisfies the query. Removing a card goes through the
 * subclass's doRemoveIssue, where a returned message means refusal.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.parser.issueQuerySatisfier
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

abstract class QuerySprintLogic @JvmOverloads constructor(agile: XdAgile, val query: String = agile.explicitQuery ?: "") : AbstractSprintLogic(agile) {
  /**
   * Query matching and results are computed as the logged-in user, or as the board owner when
   * nobody is logged in.
   */
  private val user: XdUser = loggedInUserOrNull?.toXd<XdUser>() ?: agile.owner
  /**
   * Cache from a projects-plus-query key to either a parse result or NO_RESULT; it lives as long
   * as this logic object and is never cleared.
   */
  private val parseResults: HashMap<String, Any> = HashMap()
  private var explicit: Boolean = false

  companion object {
    /**
     * Sentinel marking "parsed but got null", so a failed parse is not retried, while a missing
     * map entry means "not parsed yet".
     */
    private val NO_RESULT = Any()
  }

  override val isExplicit: Boolean get() = explicit

  override fun getIssues(sprint: XdSprint, context: IContext): XdQuery<XdIssue> {
    val sprintIssues: XdQuery<XdIssue> = getIssuesIgnoreQuery(sprint)
    // With an empty query, the sprint membership alone decides; otherwise the issue must also
    // match the query.
    if (query.isEmpty()) {
      return sprintIssues
    }

    return getUnsecuredQueryResult(agile.projects, context).intersect(
      sprintIssues
    )
  }

  override fun getExplicitIssues(sprint: XdSprint): XdQuery<XdIssue> {
    return XdIssue.emptyQuery()
  }

  override fun getImplicitIssues(sprint: XdSprint): XdQuery<XdIssue> {
    // Returns every issue matching the query in the board's projects, whatever the sprint, parsed
    // with a fresh Context.
    return getUnsecuredQueryResult(agile.projects, Context())
  }

  override fun matchesIssue(sprint: XdSprint, issue: XdIssue, context: IContext): Boolean {
    if (!matchesIssueIgnoreQuery(sprint, issue)) {
      return false
    }
    val parseResult = getParseResult(context)
    // When no parse result is available, any issue that passes the membership check counts as
    // matching.
    return parseResult?.matchesIssue(issue.entity, context, user.entity) ?: true
  }

  override val sortProperties: Iterable<SortProperty> get() {
    return parseResultUtil.getSortProperties(getParseResult(Context()), null, false)
  }

  private fun getParseResult(context: IContext): IParseResult? {
    val projects = agile.projects.toList()
    // Entity ids are joined with "-" and the query is appended with no separator, e.g. ids A and B
    // with query q give the key "A-Bq".
    val key = projects.joinToString("-", postfix = query) { it.entityId.toString() }
    val cachedParseResult = parseResults[key]
    if (cachedParseResult === NO_RESULT) {
      return null
    }

    if (cachedParseResult == null) {
      val parseResult: IParseResult = parser.parse(agile.projects.entityIterable, query, context)
      if (parseResult == null) {
        parseResults[key] = NO_RESULT
        return null
      } else {
        parseResults[key] = parseResult
        return parseResult
      }
    }
    return cachedParseResult as IParseResult
  }

  override fun addExplicitIssue(sprint: XdSprint, issue: XdIssue) {
    /* do nothing */
  }

  override fun tweakAddedIssue(sprint: XdSprint, issue: XdIssue) {
    if (query.isNotEmpty()) {
      // Only a non-empty query can be enforced; the issue's fields are changed so that it
      // satisfies the query within the board's projects.
      issueQuerySatisfier.makeIssueSatisfyQuery(issue.entity, query, agile.projects.entityIterable)
    }
  }

  override fun removeIssue(sprint: XdSprint, issue: XdIssue) {
    // A non-null reason means removal is refused, and it becomes the LogicException message.
    val cantRemoveReason: String? = doRemoveIssue(sprint, issue)
    if (cantRemoveReason != null) {
      throw LogicException(cantRemoveReason)
    }
  }

  override fun tryRemoveIssue(sprint: XdSprint, issue: XdIssue) {
    // Same check as removeIssue, but a refusal reason is discarded instead of thrown.
    doRemoveIssue(sprint, issue)
  }

  protected abstract fun doRemoveIssue(sprint: XdSprint, issue: XdIssue): String?

  protected fun getUnsecuredQueryResult(projects: XdQuery<XdProject>, context: IContext): XdQuery<XdIssue> {
    // Parsed again on every call, bypassing the parseResults cache.
    val parseResult = parser.parse(projects.entityIterable, query, context)
    return parseResult.getIssues(context, user.entity).asQuery(XdIssue)
  }

  override fun getIssueSprints(issue: XdIssue): XdQuery<XdSprint> {
    val project = issue.project
    if (!agile.projects.contains(project)) {
      return XdSprint.emptyQuery()
    }

    val context = Context()
    // The query is parsed against only the issue's own project, and the issue must match it before
    // the subclass's sprint lookup runs.
    val parseResult = parser.parse(listOf(project.entity), query, context)
    if (!parseResult.matchesIssue(issue.entity, context, user.entity)) {
      return XdSprint.emptyQuery()
    }
    return getIssueSprintsIgnoreQuery(issue)
  }

  abstract fun getIssueSprintsIgnoreQuery(issue: XdIssue): XdQuery<XdSprint>
}
