/*
 * Picks a board's current sprint from its non-archived sprints: the earliest-starting one whose
 * finish lies after now, otherwise the latest-finishing one.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint

import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy

abstract class AbstractSprintLogic(protected val agile: XdAgile) : XdSprintLogic {

  override val currentSprint: XdSprint? get() {
    val now = System.currentTimeMillis()

    val notArchived = agile.sprints.query(XdSprint::archived ne true)
    val notFinishedSprints = notArchived.query(XdSprint::finish gt now)

    // When every non-archived sprint has finished, this falls back to the last one; null if none
    // exist.
    return notFinishedSprints.sortedBy(XdSprint::start).firstOrNull()
      ?: notArchived.sortedBy(XdSprint::finish, asc = false).firstOrNull()
  }
}
