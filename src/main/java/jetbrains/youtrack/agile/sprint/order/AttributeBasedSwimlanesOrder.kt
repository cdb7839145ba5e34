/*
 * Turns the swimlanes named in a reorder request on an attribute-based board into board swimlanes,
 * and unwraps them to their attribute value entities for the base order class. A swimlane given by
 * id is rebuilt from its stored attribute value. A moved swimlane given only by value is created
 * and added to the board. Any swimlane that cannot be identified raises a BadRequestException.
 */
package jetbrains.youtrack.agile.sprint.order

import javax.ws.rs.BadRequestException
import jetbrains.charisma.main.findById
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.agile.settings.SwimlaneEntityAttributeValue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.AttributeBasedSwimlane
import jetbrains.youtrack.agile.sprint.row.addRowIssuesToBoardIfRequired

open class AttributeBasedSwimlanesOrder(board: Board? = null) : AgileSwimlanesOrder<AttributeBasedSwimlane, XdAttributeValue>(board) {

    override fun getMoved(): AttributeBasedSwimlane? = super.getMoved()

    override fun getLeading(): AttributeBasedSwimlane? = super.getLeading()

    override fun unwrapLeading(): XdAttributeValue? {
        // A missing leading swimlane gives null here, while unwrapMoved fails unless moved is set.
        return (leading?.value as SwimlaneEntityAttributeValue?)?.xdEntity
    }

    override fun unwrapMoved(): XdAttributeValue = (moved!!.value as SwimlaneEntityAttributeValue).xdEntity

    override fun findLeading(entity: AttributeBasedSwimlane?): AttributeBasedSwimlane? {
        if (entity == null) {
            return null
        }

        if (entity.provides(AttributeBasedSwimlane::id)) {
            return findSwimlaneById(entity.id)
        }

        // Unlike findMoved, a leading swimlane given only by value is rejected rather than
        // created.
        throw createNoSwimlaneException()
    }

    override fun findMoved(entity: AttributeBasedSwimlane): AttributeBasedSwimlane {
        if (entity.provides(AttributeBasedSwimlane::id)) {
            return findSwimlaneById(entity.id)
        }

        // No id given: build a swimlane for the value and put it on the board
        if (entity.provides(AttributeBasedSwimlane::value)) {
            val value = entity.value!!
                    .doFind()

            // The new swimlane is added to the board's list before its issues are added, and a
            // null board or sprint throws here.
            return AttributeBasedSwimlane(value, board!!).also {
                board.swimlanes.add(it)
                addRowIssuesToBoardIfRequired(board.sprint!!, it)
            }
        }

        throw createNoSwimlaneException()
    }

    private fun findSwimlaneById(id: String) =
        try {
            val entity = findById(SwimlaneEntityAttributeValue::class, id)
            val attributeValue = entity!!
            AttributeBasedSwimlane(attributeValue, board!!)
        } catch (e: Exception) {
            throw createNoSwimlaneException()
        }

    private fun createNoSwimlaneException() = BadRequestException(Localization.cantIdentifySwimlane())
}
