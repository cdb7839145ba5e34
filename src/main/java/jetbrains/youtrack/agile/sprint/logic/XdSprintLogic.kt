/*
 * Defines the sprint logic contract on the typed XdSprint and XdIssue wrappers while still meeting
 * the Entity-based SprintLogic interface. Each Entity override wraps its arguments with toXd and
 * forwards them to the typed overload, so an implementer only writes the typed methods. Methods
 * that take a parser context default to a fresh Context() when none is passed.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.persistent.SprintLogic
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd

interface XdSprintLogic : SprintLogic {

    val currentSprint: XdSprint?

    val sortProperties: Iterable<SortProperty>

    val isExplicit: Boolean

    fun matchesIssue(sprint: XdSprint, issue: XdIssue, context: IContext = Context()): Boolean

    /**
     * Passes no context, so the Entity-level check always runs with a fresh default Context()
     * rather than a caller's one.
     */
    override fun matchesIssue(sprint: Entity, issue: Entity) =
        matchesIssue(sprint.toXd<XdSprint>(), issue.toXd<XdIssue>())

    fun matchesIssueIgnoreQuery(sprint: XdSprint, issue: XdIssue): Boolean

    fun removeIssue(sprint: XdSprint, issue: XdIssue)

    override fun removeIssue(sprint: Entity, issue: Entity) =
        removeIssue(sprint.toXd<XdSprint>(), issue.toXd<XdIssue>())

    fun tryRemoveIssue(sprint: XdSprint, issue: XdIssue)

    fun tweakAddedIssue(sprint: XdSprint, issue: XdIssue)

    override fun tweakAddedIssue(sprint: Entity, issue: Entity) =
        tweakAddedIssue(sprint.toXd<XdSprint>(), issue.toXd<XdIssue>())

    fun addExplicitIssue(sprint: XdSprint, issue: XdIssue)

    override fun addExplicitIssue(sprint: Entity, issue: Entity) =
        addExplicitIssue(sprint.toXd<XdSprint>(), issue.toXd<XdIssue>())

    fun getIssues(context: IContext = Context()): XdQuery<XdIssue>

    fun getIssues(sprint: XdSprint, context: IContext = Context()): XdQuery<XdIssue>

    fun getIssuesIgnoreQuery(sprint: XdSprint): XdQuery<XdIssue>

    fun getIssueSprints(issue: XdIssue): XdQuery<XdSprint>

    /**
     * Unwraps the typed query into its entity iterable so the result fits the Entity-based return
     * type.
     */
    override fun getIssueSprints(issue: Entity): Iterable<Entity> =
        getIssueSprints(issue.toXd<XdIssue>()).entityIterable

    fun getExplicitIssues(sprint: XdSprint): XdQuery<XdIssue>

    fun getImplicitIssues(sprint: XdSprint): XdQuery<XdIssue>

    /**
     * Default arguments are evaluated at call time, so an omitted user means whoever is logged in
     * when the call is made.
     */
    fun canChangeIssueSprint(issue: XdIssue, user: XdUser = loggedInUser.toXd()): Boolean

    /**
     * The Entity form always receives an explicit user, so the logged-in default applies only to
     * typed callers.
     */
    override fun canChangeIssueSprint(issue: Entity, user: Entity) =
        canChangeIssueSprint(issue.toXd<XdIssue>(), user.toXd<XdUser>())

    fun migrate(agile: XdAgile)
}
