/*
 * Orders board swimlanes and stores that order on the board's sprint entity. Every member except
 * key dereferences board and sprint with !!, so those members need a board that has a sprint.
 */
package jetbrains.youtrack.agile.sprint.order

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.youtrack.agile.persistence.moveSwimlane
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import kotlinx.dnq.XdEntity

abstract class AgileSwimlanesOrder<T : BoardRow, X : XdEntity>(@JsonIgnore val board: Board? = null) : EntityInDatabaseOrder<T, X>() {

    /**
     * Yields null when the board or its sprint is absent.
     */
    protected override val key: XdEntity?
        get() = board?.sprint?.xdEntity

    override fun getSortedElementsCount(): Int = (board!!.swimlanes as BoardSwimlanes).numberOfOrdered

    /**
     * Moves by local entity id; when there is no leading entity, moveSwimlane receives a null
     * leading id.
     */
    override fun doMove(leading: X?, moved: X) =
            board!!.sprint!!.xdEntity.moveSwimlane(moved.entityId.localId, leading?.entityId?.localId)

    override fun resetOrder() {
        board!!.sprint!!.xdEntity.swimlanesSortOrder = null
    }
}
