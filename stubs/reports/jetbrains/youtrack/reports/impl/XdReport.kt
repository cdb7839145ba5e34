// Stand-in for the YouTrack tracker: reports (the stored report entities and their time ranges)
package jetbrains.youtrack.reports.impl

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A report whose calculated data is of type [T]: the issues of its [projects] that match its [query], seen by its [owner]. */
abstract class XdReport<T>(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var owner by xdLink1(XdUser)
    /** Hidden reports belong to another object (e.g. a sprint) and are not listed among the user's reports. */
    var hidden by xdBooleanProp()
    var query by xdStringProp()
    val projects by xdLink0_N(XdProject)

    /** The kind of report, as clients tell reports apart. */
    open val type: String get() = entity.type

    /** When the data now served was calculated, if it was. */
    val lastCalculated: Long? get() = reportsService.lastCalculated(this)

    open fun canRead(user: XdUser): Boolean = owner == user

    /** Whether the changes of the current transaction make the calculated data stale. */
    open fun requiresRecalculation(): Boolean =
        hasChanges(XdReport<*>::query) || hasChanges(XdReport<*>::projects) || hasChanges(XdReport<*>::owner)

    open fun getUsedCustomFields(): Iterable<XdCustomFieldPrototype> = emptyList()
}

open class XdReportEntityType<T, R : XdReport<T>>(entityType: String) : XdNaturalEntityType<R>(entityType, LegacyStoreContainer)

/** A report over a time range of its own. */
interface RangeReport {
    fun findRange(): XdAbstractTimeRange
}

abstract class XdAbstractTimeRange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractTimeRange>("AbstractTimeRange", LegacyStoreContainer)

    /** The period the range covers as of [now]. */
    abstract fun getRange(now: Long): DatePeriod
}

/** A range between two fixed times. */
class XdFixedTimeRange(entity: Entity) : XdAbstractTimeRange(entity) {
    companion object : XdNaturalEntityType<XdFixedTimeRange>("FixedTimeRange", LegacyStoreContainer)

    var from by xdLongProp()
    var to by xdLongProp()

    override fun getRange(now: Long): DatePeriod = RangeDatePeriod(from, to)
}

/** An axis of a report (a field its values are grouped by). */
class XdReportAxis(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdReportAxis>("ReportAxis", LegacyStoreContainer)
}
