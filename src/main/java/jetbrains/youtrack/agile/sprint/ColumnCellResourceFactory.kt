/*
 * Exposes a board column's cells as a read-only sub-resource, wrapping each cell in a
 * BoardCellResource.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.cell.BoardCellResource
import kotlin.reflect.KProperty1

internal object ColumnCellResourceFactory : ReadOnlyResourceFactory<BoardColumn, Collection<BoardCell>> {
  /**
   * A new anonymous sequence resource is built on each call, bound to the given column and
   * property.
   */
  override fun getSubResourceForEntity(parent: BoardColumn,
                                       property: KProperty1<BoardColumn, Collection<BoardCell>>,
                                       filter: ((BoardColumn, Any?) -> Boolean)?): Any? =
    object : ReadOnlySequenceWithSubResources<BoardColumn, BoardCell>(parent, property) {
      // Each cell the sequence yields is mapped to its own BoardCellResource.
      override fun getElementResource(element: BoardCell): BoardCellResource {
        return BoardCellResource(element)
      }
    }
}
