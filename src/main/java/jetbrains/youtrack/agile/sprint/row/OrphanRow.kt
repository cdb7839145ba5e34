/*
 * Represents the board row for issues that belong to no swimlane, with the fixed id and name
 * "orphans" and the no-swimlane local id. Its issue filter returns nothing when the agile hides
 * this row and swimlanes are enabled. Otherwise it delegates to the swimlane settings' orphan
 * filter. Every constructor ends in the sprint-and-board constructor.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

val ORPHAN_ROW_ID = "orphans"

open class OrphanRow : BoardRow {
    override val id: String get() = ORPHAN_ROW_ID
    override val name: String get() = ORPHAN_ROW_ID
    override val entityLocalId: Long get() = XdSwimlaneSettings.NO_SWIMLANE_ID
    override val wrappedEntity: Entity? get() = null

    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<out XdIssue> {
        val agile = sprint.agile
        // The hide flag has effect only while swimlane settings are enabled, and the settings must
        // exist or this throws.
        if (agile.hideOrphansSwimlane && agile.swimlaneSettings!!.enabled) {
            return XdIssue.emptyQuery()
        }
        return agile.swimlaneSettingsLogic.filterOrphans(issues, sprint)
    }

    constructor(sprint: XdSprint) : this(sprint, null)
    /**
     * A board without a sprint yields a null sprint here.
     */
    constructor(board: Board) : this(board.sprint?.xdEntity, board)
    constructor() : this(null as XdSprint?, null)
    constructor(sprint: XdSprint?, board: Board?) : super(sprint, board)
}
