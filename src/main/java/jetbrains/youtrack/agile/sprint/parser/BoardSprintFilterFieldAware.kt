/*
 * Spring service that plugs board sprint filter fields into filter field lookup under the type
 * wildcard "board". It finds fields by agile board id and lists the board fields the user can READ
 * when that wildcard is requested. It also reads and writes a stored field as a to-one link to the
 * board entity. Each lookup that starts from a board goes through findBoardFilterField.
 */
package jetbrains.youtrack.agile.sprint.parser

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.charisma.keyword.FilterFieldAware
import jetbrains.charisma.keyword.findEntityById
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.agile.persistence.parser.BoardSprintFieldNode
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service("boardSprintFilterFieldAware")
class BoardSprintFilterFieldAware : FilterFieldAware {
    override fun getTypeWildCard(): String = ALL_BOARD_FIELDS_TYPE

    /**
     * An id that resolves to an entity other than an agile board yields null.
     */
    override fun find(id: String): IField? = id.findEntityById()?.let { entity ->
        if (entity.type == XdAgile.entityType) findBoardFilterField(entity.toXd()) else null
    }

    /**
     * includeNonFilterFields is not used. Any type set without "board" gives an empty list.
     */
    override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> =
            if (types.contains(ALL_BOARD_FIELDS_TYPE)) BaseField.findCategoryFields {
                it is BoardSprintFieldNode && it.field.agile.isAccessible(Operation.READ)
            }
            else emptyList()

    /**
     * The link target is converted and looked up as an agile board.
     */
    override fun getFilterField(entity: Entity, linkName: String): IField? =
            AssociationSemantics.getToOne(entity, linkName)?.let { findBoardFilterField(it.toXd()) }

    override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        // A null field clears the link. Any field that is not a BoardSprintField fails the cast.
        DirectedAssociationSemantics.setToOne(entity, linkName, (field as BoardSprintField?)?.agile?.entity)
    }

    override fun matches(field: IField): Boolean = field is BoardSprintField

    override fun wrap(field: IField): BoardSprintFilterField = BoardSprintFilterField(field)

    companion object {
        private const val ALL_BOARD_FIELDS_TYPE = "board"
    }
}
