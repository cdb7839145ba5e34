// Stand-in for the YouTrack tracker: the work week of time tracking (bean "timeTrackingProvider") and the period field type bean.
package jetbrains.charisma.timeTracking

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.joda.time.Period

/** The period field type as the tracker registers it (bean "periodFieldType"). */
open class PeriodFieldTypeExt : PeriodFieldType()

/** The working time: [hoursADay] hours on each of the [workDays] (joda day-of-week numbers, Monday to Friday by default). */
open class TimeTrackingProvider {
    var hoursADay: Int = 8
    var workDays: Set<Int> = (DateTimeConstants.MONDAY..DateTimeConstants.FRIDAY).toSet()

    val daysAWeek: Int get() = workDays.size

    fun isWorkDay(date: Long, zone: DateTimeZone): Boolean = DateTime(date, zone).dayOfWeek in workDays

    /** The minutes as weeks, days, hours and minutes of work. */
    fun getPeriod(minutes: Int): Period {
        val day = hoursADay * 60
        val week = day * daysAWeek
        return Period(0, 0, minutes / week, minutes % week / day, minutes % day / 60, minutes % 60, 0, 0)
    }
}

val timeTrackingProvider: TimeTrackingProvider get() = ServiceLocator.getBean("timeTrackingProvider") as TimeTrackingProvider
