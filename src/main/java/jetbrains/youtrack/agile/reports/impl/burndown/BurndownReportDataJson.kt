/*
 * Holds the burndown chart series (ideal, remaining, optional spent), the time range and the axis
 * labels, and turns the remaining series into a one-line status text.
 * getRemainingEffortPresentation takes the last day with a non-negative remaining value, compares
 * its date with dueDate, and then words the leftover effort according to the estimation field's
 * type.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.timeTracking.PeriodFieldTypeExt
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.agile.reports.TimeConverting
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.timetracking.periodField.periodFieldType

data class BurndownReportDataJson(val ideal: List<Float>, val remain: List<Float>, val spent: List<Float>?,
                                  override val from: Long, val dueDate: Long, val till: Long,
                                  val xlabel: String, val ylabel: String, override val zoneId: String) : TimeConverting {

    fun getRemainingEffortPresentation(estimationField: XdCustomFieldPrototype?): String {
        // Milliseconds per day; entry i of remain is dated from + i days.
        val DAY_MS = 86400000L
        // index of the last day that has a recorded (non-negative) remaining effort
        val lastDayIndex = remain.indexOfLast { rem -> rem >= 0 }
        // indexOfLast returns -1 when no entry is non-negative, so the coercion falls back to
        // from; an index of 4 gives from plus four days.
        val endDate = from + DAY_MS * lastDayIndex.coerceAtLeast(0)
        val isExceededDueDate = endDate > dueDate

        if (isExceededDueDate)
            // Overdue days are counted from the current clock rather than from endDate, and
            // integer division truncates partial days.
            return localizer.localizedMsg("BurndownReportResult.{0}_days_overdue", (System.currentTimeMillis() - dueDate) / DAY_MS)

        // A due date 2.4 days after endDate rounds to 2 days left.
        val daysLeft = Math.round((dueDate - endDate).toFloat() / DAY_MS)
        // Reads the final entry even when it is negative, which is then treated as zero.
        val remainEffortRaw = remain.last().coerceAtLeast(0f)
        val remainEffort = Math.round(remainEffortRaw)
        val dash = " \u2014 "
        val daysLeftPresentation = localizer.localizedMsg("BurndownReportResult.{0}_daysleft", daysLeft)

        return when {
            estimationField == null -> daysLeftPresentation + dash + localizer.localizedMsg("BurndownReportResult.{0}_Issues", remainEffort)
            // A period field shows only the days left when the rounded effort is zero.
            estimationField.type is PeriodFieldTypeExt -> {
                if (remainEffort <= 0) daysLeftPresentation else daysLeftPresentation + dash + periodFieldType.createStringFromValue(timeTrackingProvider.getPeriod(remainEffort))
            }
            // Checked after the period case, so a near-zero remainder hides the effort for integer
            // and other fields.
            remainEffortRaw < 0.00001 -> {
                daysLeftPresentation
            }
            estimationField.type == integerFieldType -> {
                daysLeftPresentation + dash + localizer.localizedMsg("BurndownReportResult.{0}_story_points", remainEffort)
            }
            else -> daysLeftPresentation + dash + "%.1f".format(remainEffortRaw) + " " + localizer.localizedMsg("BurndownReportResult.story_points")
        }
    }
}
