/*
 * Turns millisecond timestamps into year-month-day strings in the zone named by zoneId, and labels
 * a list of daily values with consecutive dates starting at from.
 */
package jetbrains.youtrack.agile.reports

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

interface TimeConverting {
    companion object {
        private val SIMPLE_DATE_FORMATTER: DateTimeFormatter = DateTimeFormat.forPattern("YYYY-MM-dd")
    }

    val zoneId: String

    val from: Long

    fun findZone(): DateTimeZone = DateTimeZone.forID(zoneId)

    // Pairs each value with the date of its day, counting days from `from`
    fun <V : Any?> convert(values: List<V>): List<Pair<String, V>> {
        val zone = findZone()
        // One day in milliseconds. Since index is an Int and step a Long, index * step is computed
        // as a Long and does not overflow.
        val step = 86400000L
        return values.mapIndexed { index, value ->
            Pair(convert(from + index * step, zone), value)
        }
    }

    fun convert(value: Long, zone: DateTimeZone = findZone()): String = DateTime(value, zone).toString(SIMPLE_DATE_FORMATTER)
}
