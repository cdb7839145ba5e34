/*
 * Lets an agile board serve as a query filter field by wrapping a BoardSprintField. The id, the
 * wrapped Agile and the board lookup all derive from that field's agile entity, so the base field
 * must be a BoardSprintField.
 */
package jetbrains.youtrack.agile.sprint.parser

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.main.findById
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

open class BoardSprintFilterField(baseField: IField? = null) : FilterField(baseField) {

    open val agile: Agile
        get() = XodusDatabase.wrap(Agile::class.java, (baseField as BoardSprintField).agile.entity)

    /**
     * The id is the agile entity's id string, and the board lookup in find depends on it.
     */
    override fun getId(): String = (baseField as BoardSprintField).agile.entity.toIdString()

    open val presentation: String
        get() = baseField.presentation

    /**
     * Resolved again on each access, and throws IllegalArgumentException when the board is missing
     * or removed.
     */
    private val board: XdAgile
        get() = findById(Agile::class, id)?.entity?.toXd<XdAgile>() ?: throw IllegalArgumentException("Can't find agile $id or it was removed")

    override fun find(): FilterField {
        // The id is required first because board resolves the board by it.
        require(this, FilterField::id)
        return BoardSprintFilterField(findBoardFilterField(board))
    }

    open val usedIn: List<XdProject>?
        get() {
            val projects = board.projects.toList()
            // A board in no project gives null, not an empty list.
            return if (projects.isEmpty()) null else projects
        }
}
