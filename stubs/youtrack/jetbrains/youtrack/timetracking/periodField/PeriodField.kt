// Stand-in for the YouTrack tracker: the period field type (estimations, spent time), values kept in minutes.
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleFieldType
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.persistent.XdIssue
import org.joda.time.Period

/** Values are minutes; as text they read and show like "1w 2d 3h 30m" (weeks and days of work, see TimeTrackingProvider). */
open class PeriodFieldType : SimpleFieldType<Int>("period", { text -> parsePeriod(text) }) {
    fun getValueInMinutes(issue: Entity, prototype: Entity): Int? = getValue(issue, prototype)

    fun getValueInMinutes(issue: XdIssue, prototype: XdCustomFieldPrototype): Int? = getValue(issue.entity, prototype.entity)

    fun createStringFromValue(period: Period): String = listOf(
        period.weeks to "w", period.days to "d", period.hours to "h", period.minutes to "m"
    ).filter { it.first != 0 }.joinToString(" ") { "${it.first}${it.second}" }.ifEmpty { "0m" }

    override fun getPresentation(value: Any?, level: DetalizationLevel): String =
        if (value is Int) createStringFromValue(timeTrackingProvider.getPeriod(value)) else super.getPresentation(value, level)

    companion object {
        private val PART = Regex("(\\d+)\\s*([wdhm])")

        /** Minutes of a text like "1w 2d 3h 30m" (a bare number is minutes); null when it isn't one. */
        fun parsePeriod(text: String): Int? {
            text.toIntOrNull()?.let { return it }
            val parts = PART.findAll(text).toList()
            if (parts.isEmpty() || parts.joinToString("") { it.value }.replace(" ", "") != text.replace(" ", "")) return null
            val day = timeTrackingProvider.hoursADay * 60
            return parts.sumOf { part ->
                val n = part.groupValues[1].toInt()
                when (part.groupValues[2]) {
                    "w" -> n * day * timeTrackingProvider.daysAWeek
                    "d" -> n * day
                    "h" -> n * 60
                    else -> n
                }
            }
        }
    }
}

val periodFieldType: PeriodFieldType get() = ServiceLocator.getBean("periodFieldType") as PeriodFieldType
