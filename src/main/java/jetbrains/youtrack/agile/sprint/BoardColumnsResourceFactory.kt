/*
 * Exposes a board's columns as a read-only sequence sub-resource. The sequence reads the columns
 * through the given board property and wraps each column as a single-value resource with its own
 * sub-resources.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources

import kotlin.reflect.KProperty1

object BoardColumnsResourceFactory : ReadOnlyResourceFactory<Board, Iterable<BoardColumn>> {

  override fun getSubResourceForEntity(
      parent: Board,
      property: KProperty1<Board, Iterable<BoardColumn>>,
      filter: ((p: Board, c: Any?) -> Boolean)?): Any? {
    return object : ReadOnlySequenceWithSubResources<Board, BoardColumn>(parent, property) {
      /**
       * Called once per column; each column maps straight to its own resource, with no extra
       * per-element logic.
       */
      override fun getElementResource(element: BoardColumn): SingleValueWithSubResources<BoardColumn> {
        return singleValueWithSubResources(element)
      }
    }
  }
}
