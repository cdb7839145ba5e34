/*
 * Exposes the REST-facing view of a sprint-based cumulative flow report: a sprint link, a stored
 * query and an effective query. updateFrom copies the base fields first, then the sprint.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative.gap

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.reports.impl.cumulative.XdSprintBasedCumulativeFlowReport
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.toXd

open class SprintBasedCumulativeFlowReport : AbstractCumulativeFlowReport() {

    override val xdEntity: XdSprintBasedCumulativeFlowReport get() {
        return (entity as Entity).toXd() as XdSprintBasedCumulativeFlowReport
    }

    var sprint: Sprint? by directed(Sprint::class)
    open var query: String? by string()
    /**
     * This is read from the typed entity on every access, not derived from query here.
     */
    open val effectiveQuery: String? get() = xdEntity.effectiveQuery
    override val data: CumulativeFlowReportData?
        get() = super.data

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // A null incoming sprint yields null; otherwise the sprint is resolved through find.
        apply(that, SprintBasedCumulativeFlowReport::sprint) { it.sprint?.let { find(it as DatabaseEntity) as Sprint } }
    }

}
