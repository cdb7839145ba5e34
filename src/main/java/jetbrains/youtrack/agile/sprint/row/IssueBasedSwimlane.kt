/*
 * Represents a board row keyed by one issue: its id, name, entity and local id all come from the
 * held issue, and filterIssues keeps issues whose child-to-parent link points to that issue. The
 * constructors or updateFrom set the issue, and the public issue property wraps it for output
 * behind a child security filter.
 */
package jetbrains.youtrack.agile.sprint.row

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.IssueBasedSwimlaneSettings
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query

open class IssueBasedSwimlane : BoardRow {
    /**
     * Throws if no issue is held, as after the no-argument constructor; name, wrappedEntity and
     * entityLocalId behave the same way.
     */
    override val id: String get() = _issue!!.entityId.toString()

    override val name: String get() = _issue!!.idReadable

    private var _issue: XdIssue? = null

    /**
     * Issue that identifies the swimlane.
     */
    val issue: Issue? by readOnlyDelegate {
        _issue?.let { XodusDatabase.wrap(Issue::class.java, it.entity) }
    }.filter(childSecurityFilter())

    @get:JsonIgnore
    override val wrappedEntity: Entity? get() = _issue!!.entity

    @get:JsonIgnore
    override val entityLocalId: Long get() = _issue!!.entityId.localId

    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<out XdIssue> {
        // The link id comes from the swimlane settings, and the value it is compared with is this
        // row's issue entity.
        return issues.query(LinkEqual(IssueBasedSwimlaneSettings.CHILD_TO_PARENT_LINK_ID, wrappedEntity))
    }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        that as IssueBasedSwimlane
        if (that.provides(IssueBasedSwimlane::issue)) {
            // A provided null, or an issue that find cannot resolve, clears the held issue.
            _issue = that.issue?.find()?.xdEntity
        }
    }

    override fun canAddIssue(): Boolean {
        if (_issue != null) {
            // Without link permission on the swimlane issue, no issue can be added to this row.
            return _issue!!.isAccessible(Operation.LINK)
        }
        return false
    }

    constructor(issue: XdIssue, sprint: XdSprint, taskFilter: Iterable<Entity>?) : this(issue, sprint, null, true, taskFilter)

    constructor() : this(null, null, null)

    constructor(issue: XdIssue, board: Board, matchesQuery: Boolean = true) : this(issue, board.sprint?.xdEntity, board, matchesQuery, null)

    constructor(_issue: XdIssue?,
                sprint: XdSprint?,
                board: Board?,
                matchesQuery: Boolean = true,
                taskFilter: Iterable<Entity>? = null) : super(sprint, board, matchesQuery, taskFilter) {
        this._issue = _issue
    }
}
