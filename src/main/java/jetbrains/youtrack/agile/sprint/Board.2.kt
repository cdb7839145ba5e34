package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue

val defaultTopSwimlanes = 10
val nop: (XdIssue) -> Boolean = { _ -> false }

fun query(): String? {
  return gapRequest?.getParameter(Board.QUERY_PARAM_NAME)
}
