/*
 * A board row whose id, name, entity, local id, project match and issue filter all come from a
 * wrapped swimlane attribute value. Each of these accessors dereferences that value with !!, so a
 * row made by the no-argument constructor needs a value set through updateFrom before any of them
 * is read. The board constructor takes the sprint from the board, and the sprint constructor
 * leaves the board null.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.SwimlaneAttributeValue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.XdQuery

open class AttributeBasedSwimlane(
    internal var _value: SwimlaneAttributeValue?,
    sprint: XdSprint?,
    board: Board?
) : BoardRow(sprint, board) {

    override val id: String get() {
        return _value!!.id
    }

    override val name: String get() {
        return _value!!.name!!
    }

    open val value: SwimlaneAttributeValue?
        get() = _value

    override val entityLocalId: Long get() = value!!.entityLocalId

    override val wrappedEntity: Entity? get() = value!!.wrappedEntity

    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> = value!!.filterIssues(issues)

    /**
     * The value is replaced only when the incoming row provides it. It becomes doFind applied to
     * the incoming value, or null when the incoming value is null.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        (that as AttributeBasedSwimlane).let {
            if (that provides AttributeBasedSwimlane::value) {
                _value = it.value?.doFind()
            }
        }
    }

    override fun matchesProject(project: XdProject): Boolean = value!!.matchesProject(project)

    constructor(value: SwimlaneAttributeValue, sprint: XdSprint) : this(value, sprint, null)

    @Suppress("unused")
    constructor() : this(null, null, null)

    /**
     * The sprint entity is null when the board has no sprint.
     */
    constructor(value: SwimlaneAttributeValue, board: Board)
        : this(value, board.sprint?.xdEntity, board)
}
