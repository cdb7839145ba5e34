/*
 * An issue event located at one board cell, given by a row and a column.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.sprint.row.BoardRow

open class CellEvent(
    open val row: BoardRow? = null,
    open val column: BoardColumn? = null,
    open val issue: Issue? = null,
    eventType: SprintIssueEventType? = null,
    matchesSearch: Boolean = true) :
    IssueEvent(eventType, matchesSearch) {

  /**
   * Joins the row and column ids with a dot, e.g. "r1" and "c2" give "r1.c2"; throws if the row or
   * column is null.
   */
  open val id: String
    get() = StringBuilder().append(row!!.id).append(".").append(column!!.id).toString()
}
