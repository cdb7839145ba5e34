// Stand-in for the YouTrack tracker: reports (the REST entity of a report's time range, and the link to it)
package jetbrains.youtrack.reports.impl.gap.ranges

import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.helpers.DirectedWrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange
import kotlinx.dnq.toXd

open class AbstractTimeRange : XdDatabaseEntity() {
    override val xdEntity: XdAbstractTimeRange get() = entity.toXd()
}

/** The report's link "range" to its time range. */
class TimeRangeLinkDelegate<S> : DirectedWrapper<S, AbstractTimeRange>(AbstractTimeRange::class.java, LinkMetaData("range", null))
