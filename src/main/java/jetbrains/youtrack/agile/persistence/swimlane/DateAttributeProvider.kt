/*
 * Sorts timestamps into date-based swimlane ranges for the current user. Subclasses supply the
 * ranges for a reference time. fromTimestamp and fromId search the ranges computed for the present
 * moment. getAttributesInPast builds five fixed past ranges from the start of the user's day.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.date.dateFormatter
import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.l10n.localizer
import org.joda.time.DateTime

abstract class DateAttributeProvider {
    abstract val settings: XdAttributeBasedSwimlaneSettings

    /**
     * Lazy, so the user's format and time zone are read on first use and then kept for this
     * instance.
     */
    internal val dateTimeFormatter by lazy {
        dateFormatter.getDateFormatterForName(currentUser.generalProfile.dateFieldFormat)
    }
    internal val timezone by lazy { currentUser.generalProfile.timeZone }

    /**
     * return the values of the attribute relative to the @current timestamp.
     */
    abstract fun getAttributeValuesForTimestamp(current: Long = System.currentTimeMillis()): List<DateAttributeValue>

    /**
     * Both bounds are inclusive. The first covering range wins, and the result is null if none
     * covers value.
     */
    fun fromTimestamp(value: Long): DateAttributeValue? = getAttributeValuesForTimestamp().find { it.start <= value && it.end >= value }
    /**
     * Throws NoSuchElementException when no range has this id.
     */
    fun fromId(value: Long): DateAttributeValue = getAttributeValuesForTimestamp().first { it.id == value }

    fun getAttributesInPast(current: Long): List<DateAttributeValue> {
        val startOfDay = DateTime(current, timezone).withTimeAtStartOfDay()
        // Each end is one millisecond before the next range's start, so adjacent ranges never
        // overlap.
        val today = DateAttributeValue(settings, 10, formatSwimlaneName("DateAttribute.today"),
                startOfDay.millis, startOfDay.plusDays(1).millis - 1
        )
        val yesterday = DateAttributeValue(settings, 2, formatSwimlaneName("DateAttribute.yesterday"),
                startOfDay.minusDays(1).millis, startOfDay.millis - 1
        )
        // Covers seven days back through the end of two days back, matching the label dates.
        val previous7 = DateAttributeValue(settings, 3, formatSwimlaneName("DateAttribute.interval", startOfDay.minusDays(7), startOfDay.minusDays(2)),
                startOfDay.minusDays(7).millis, startOfDay.minusDays(1).millis - 1
        )
        val previous30 = DateAttributeValue(settings, 4, formatSwimlaneName("DateAttribute.interval", startOfDay.minusDays(30), startOfDay.minusDays(8)),
                startOfDay.minusDays(30).millis, startOfDay.minusDays(7).millis - 1
        )
        val earlier = DateAttributeValue(settings, 5, formatSwimlaneName("DateAttribute.earlier", startOfDay.minusDays(31)),
                0, startOfDay.minusDays(30).millis - 1
        )
        return listOf(today, yesterday, previous7, previous30, earlier)
    }

    /**
     * The field's presentation is always the first message argument, followed by the dates in
     * order.
     */
    fun formatSwimlaneName(messageKey: String, vararg date: DateTime): String = localizer.localizedMsg(messageKey, *(listOf(settings.filterField.presentation) + date.map { it.toString(dateTimeFormatter) }).toTypedArray())
}
