/*
 * Exposes a board row's cells as a read-only REST sub-resource, with each cell served through its
 * own BoardCellResource.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.cell.BoardCellResource
import kotlin.reflect.KProperty1

object RowCellResourceFactory : ReadOnlyResourceFactory<BoardRow, Collection<BoardCell>> {
  override fun getSubResourceForEntity(parent: BoardRow,
                                       property: KProperty1<BoardRow, Collection<BoardCell>>,
                                       filter: ((BoardRow, Any?) -> Boolean)?): Any? =
    object : ReadOnlySequenceWithSubResources<BoardRow, BoardCell>(parent, property) {
      // Gives a new BoardCellResource over the cell each time it is asked.
      override fun getElementResource(element: BoardCell): BoardCellResource {
        return BoardCellResource(element)
      }
    }
}
