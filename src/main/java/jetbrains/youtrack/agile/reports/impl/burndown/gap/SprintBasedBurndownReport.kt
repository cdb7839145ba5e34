/*
 * Wraps an XdSprintBasedBurndownReport entity as a resource: the y-axis and effective query are
 * read live from it, and the sprint is a directed link. Updates copy the base report fields first,
 * then the sprint.
 */
package jetbrains.youtrack.agile.reports.impl.burndown.gap

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.reports.impl.burndown.XdSprintBasedBurndownReport
import jetbrains.youtrack.agile.settings.BurndownYAxis
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.toXd

open class SprintBasedBurndownReport() : AbstractBurndownReport() {
  var sprint: Sprint? by directed(Sprint::class)

  val yaxis: BurndownYAxis
    get() = XodusDatabase.wrap(BurndownYAxis::class.java, xdEntity.yAxis.entity)

  open var query: String? by string()

  open val effectiveQuery: String?
      get() = xdEntity.effectiveQuery

  /**
   * Fails with ClassCastException when the entity is any other report type.
   */
  override val xdEntity: XdSprintBasedBurndownReport get() = entity.toXd() as XdSprintBasedBurndownReport

  override fun updateFrom(that: Entity) {
    super<AbstractBurndownReport>.updateFrom(that)
    // Stores the result of find() on the incoming sprint rather than the incoming object itself; a
    // null sprint stays null.
    apply(that, SprintBasedBurndownReport::sprint) { it.sprint?.find() }
  }

  override val data: BurndownReportData? get() = super<AbstractBurndownReport>.data
}
