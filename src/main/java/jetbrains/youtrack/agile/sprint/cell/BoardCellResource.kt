/*
 * Serves a board cell as a resource. The "userDrafts" path yields a draft resource on the same
 * cell, and other paths use the parent lookup.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources

class BoardCellResource(cell: BoardCell) : SingleValueWithSubResources<BoardCell>(cell) {

    override fun doGetSubResource(path: String): Any =
            when (path) {
                "userDrafts" -> DraftUpdateResource(value)
                else -> super.doGetSubResource(path)
            }
}
