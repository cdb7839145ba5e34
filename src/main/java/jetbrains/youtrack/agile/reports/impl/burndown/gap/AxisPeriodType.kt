/*
 * Axis type for period-valued estimation, named after the period field type, carrying the
 * working-time settings and localized week, day, hour and minute labels.
 */
package jetbrains.youtrack.agile.reports.impl.burndown.gap

import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.api.l10n.localizer

class AxisPeriodType : AxisType(periodFieldType.name) {
    /**
     * Read once at construction, so each instance keeps the settings current when it was built.
     */
    val hoursADay = timeTrackingProvider.hoursADay
    val daysAWeek = timeTrackingProvider.daysAWeek
    val w = localizer.localizedMsg("TimeTracking.w")
    val d = localizer.localizedMsg("TimeTracking.d")
    val h = localizer.localizedMsg("TimeTracking.h")
    val m = localizer.localizedMsg("TimeTracking.m")
}
