// Stand-in for the YouTrack tracker: reports (base of the builders that collect report data day by day)
package jetbrains.youtrack.reports.impl.history

import jetbrains.charisma.smartui.parser.date.DatePeriod
import java.util.TreeMap

/**
 * Keeps one [D] for each day of [from, till): [data] maps the start of each day (days counted from [from]) to it.
 * Subclasses set [from] and [till] (or take them from a period) and call [init] before collecting.
 */
abstract class DayDistributedDataBuilder<D>(protected val now: Long) {
    protected var from: Long = 0
    protected var till: Long = 0
    protected val data = TreeMap<Long, D>()

    constructor(period: DatePeriod, now: Long) : this(now) {
        from = period.from
        till = period.to
    }

    protected abstract fun createDayData(): D

    protected fun init() {
        data.clear()
        var day = from
        while (day < till) {
            data[day] = createDayData()
            day += DAY
        }
    }

    /** The start of the day (as counted from [from]) [timestamp] falls in. */
    protected fun getDayStart(timestamp: Long): Long = from + Math.floorDiv(timestamp - from, DAY) * DAY

    private companion object {
        const val DAY = 86400000L
    }
}
