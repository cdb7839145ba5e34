/*
 * Builds the date swimlane buckets for a timestamp: the base class's past buckets, reversed, then
 * four future ranges (tomorrow, days 2–7, days 8–30, day 31 onward), each an inclusive millisecond
 * span counted from the start of today in the provider's timezone.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import org.joda.time.DateTime

class SmartDateAttributeProvider(override val settings: XdAttributeBasedSwimlaneSettings) : DateAttributeProvider() {
    override fun getAttributeValuesForTimestamp(current: Long): List<DateAttributeValue> {
        val today = DateTime(current, timezone).withTimeAtStartOfDay()
        // Each end is the next range's start minus one millisecond, so ranges never overlap.
        val tomorrow = DateAttributeValue(settings, 6, formatSwimlaneName("DateAttribute.tomorrow"), today.plusDays(1).millis, today.plusDays(2).millis - 1)
        val next7 = DateAttributeValue(settings, 7, formatSwimlaneName("DateAttribute.interval", today.plusDays(2), today.plusDays(7)), today.plusDays(2).millis, today.plusDays(8).millis - 1)
        val next30 = DateAttributeValue(settings, 8, formatSwimlaneName("DateAttribute.interval", today.plusDays(8), today.plusDays(30)), today.plusDays(8).millis, today.plusDays(31).millis - 1)
        // Open-ended up to Long.MAX_VALUE.
        val later = DateAttributeValue(settings, 9, formatSwimlaneName("DateAttribute.later", today.plusDays(31)), today.plusDays(31).millis, Long.MAX_VALUE)

        return getAttributesInPast(current).reversed() + listOf(tomorrow, next7, next30, later)
    }
}
