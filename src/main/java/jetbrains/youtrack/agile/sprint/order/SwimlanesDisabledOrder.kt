/*
 * Order used when a board has swimlanes disabled: resetting and both unwrap steps throw a
 * BadRequestException with a localized "not allowed" message.
 */
package jetbrains.youtrack.agile.sprint.order

import javax.ws.rs.BadRequestException

import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.api.l10n.localizer

import kotlinx.dnq.XdEntity

open class SwimlanesDisabledOrder(board: Board? = null) : AgileSwimlanesOrder<BoardRow, XdEntity>(board) {

    /**
     * A getter, so the message is localized anew at each throw.
     */
    private val disabledMessage
        get() = localizer.localizedMsg("SwimlanesDisabledOrder.not_allowed")

    override fun resetOrder() {
        throw BadRequestException(disabledMessage)
    }

    override fun unwrapLeading(): XdEntity? {
        throw BadRequestException(disabledMessage)
    }

    override fun unwrapMoved(): XdEntity {
        throw BadRequestException(disabledMessage)
    }
}
