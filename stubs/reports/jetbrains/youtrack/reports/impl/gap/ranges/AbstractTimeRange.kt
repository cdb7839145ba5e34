// Stand-in for the YouTrack tracker: reports (the REST entities of a report's time range, and the link to it)
package jetbrains.youtrack.reports.impl.gap.ranges

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.helpers.DirectedWrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange
import jetbrains.youtrack.reports.impl.XdFixedTimeRange
import kotlinx.dnq.toXd

open class AbstractTimeRange : XdDatabaseEntity() {
    override val xdEntity: XdAbstractTimeRange get() = entity.toXd()
}

/** A range between two fixed times (milliseconds). */
class FixedTimeRange : AbstractTimeRange() {
    override val xdEntity: XdFixedTimeRange get() = entity.toXd()

    var from: Long
        get() = if (isStored) xdEntity.from else gapProvided?.get("from") as Long
        set(value) { xdEntity.from = value }
    var to: Long
        get() = if (isStored) xdEntity.to else gapProvided?.get("to") as Long
        set(value) { xdEntity.to = value }

    override fun updateFrom(that: Entity) {
        apply(that, FixedTimeRange::from)
        apply(that, FixedTimeRange::to)
    }
}

/** The report's link "range" to its time range. */
class TimeRangeLinkDelegate<S> : DirectedWrapper<S, AbstractTimeRange>(AbstractTimeRange::class.java, LinkMetaData("range", null))
