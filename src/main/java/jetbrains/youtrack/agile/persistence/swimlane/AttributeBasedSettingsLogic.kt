/*
 * Maps issues to attribute-value swimlanes of a sprint board and finds the issues that belong to
 * none of them. getRow takes the swimlane id from getSwimlaneId. It turns the no-swimlane id into
 * the orphan row, and any other id into the configured value with that local id, wrapped for REST.
 * filterOrphans combines each value's filter node, which a subclass supplies, into one negated Or.
 * Listing and ordering the swimlanes goes to classes built from the board.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.UnaryNot
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.SwimlaneEntityAttributeValue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.order.AttributeBasedSwimlanesOrder
import jetbrains.youtrack.agile.sprint.row.AttributeBasedSwimlane
import jetbrains.youtrack.agile.sprint.row.AttributeBasedSwimlanes
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.None
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.query

// Swimlanes for the values of an attribute (a project or a field value) listed in the settings;
// the orphans are the issues that match none of the values
abstract class AttributeBasedSettingsLogic(override val settings: XdAttributeBasedSwimlaneSettings) : SwimlaneSettingsLogic {

    // Matches the issues of the swimlane for the value
    abstract fun createFilterNode(value: XdAttributeValue): NodeBase

    /**
     * A linear scan of the configured values by local id. An id that matches none, such as one of
     * a value no longer in the settings, fails the request with 400 instead of giving an orphan
     * row.
     */
    protected fun getAttributeValueById(swimlaneId: Long): XdAttributeValue =
        settings.values.asIterable().firstOrNull { it.entityId.localId == swimlaneId }
            ?: throw BadRequestException(Localization.cantIdentifySwimlane())

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow {
        val swimlaneId = getSwimlaneId(issue, sprint)
        // Checked first, since the no-swimlane id matches no configured value and the lookup below
        // would throw for it.
        if (swimlaneId == XdSwimlaneSettings.NO_SWIMLANE_ID) return OrphanRow(sprint)
        val value = getAttributeValueById(swimlaneId)
        return AttributeBasedSwimlane(XodusDatabase.wrap(SwimlaneEntityAttributeValue::class.java, value.entity), sprint)
    }

    /**
     * With values A and B the fold yields Not(Or(Or(None, A), B)). With no values it is Not(None).
     */
    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> =
        issues.query(UnaryNot(settings.values.asIterable().fold<XdAttributeValue, NodeBase>(None) { node, value -> Or(node, createFilterNode(value)) }))

    override fun getSwimlanes(board: Board): BoardSwimlanes = AttributeBasedSwimlanes(board)

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> = AttributeBasedSwimlanesOrder(board)
}
