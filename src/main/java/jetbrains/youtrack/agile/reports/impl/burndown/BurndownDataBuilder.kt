/*
 * Builds burndown chart series for a date period. The constructor fixes the chart window, and
 * subclasses fill per-day progress and spent values and set the total estimation in
 * calculateRealBurndown. build then turns those into cumulative remaining and spent series next to
 * an ideal line that spreads the total over work days only.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.timezone
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.impl.history.DayDistributedDataBuilder
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone

abstract class BurndownDataBuilder(protected val report: XdBurndownReport,
                                   period: DatePeriod,
                                   now: Long) : DayDistributedDataBuilder<BurndownDataBuilder.DayData>(now) {

    private val dueDate: Long
    /**
     * build reads this only after calling calculateRealBurndown, so subclasses can set it there.
     */
    protected var sprintTotalEstimation: Float = 0f

    data class DayData(var ideal: Float = 0f, var progress: Float = 0f, var spent: Float = 0f)

    init {
        val startTimeInUserZone = period.from
        val finishTimeInUserZone = period.to
        from = startTimeInUserZone
        /**
         * Both endpoints count: a period from day 0 to day 9 gives 10 days, so dueDate is the
         * start of day 10.
         */
        val daysInPeriod = (finishTimeInUserZone - startTimeInUserZone) / DateTimeConstants.MILLIS_PER_DAY + 1L
        dueDate = startTimeInUserZone + daysInPeriod * DateTimeConstants.MILLIS_PER_DAY
        val days = (now - startTimeInUserZone) / DateTimeConstants.MILLIS_PER_DAY + 1L
        val extendedPeriod = daysInPeriod + (daysInPeriod / 2)
        // show the whole period, extended up to today but by no more than half of the period
        val daysToShow: Long = if (days < daysInPeriod) daysInPeriod else if (days < extendedPeriod) days else extendedPeriod
        till = startTimeInUserZone + daysToShow * DateTimeConstants.MILLIS_PER_DAY
    }

    protected abstract val yLabel: String

    private val xLabel : String
        get() = if (report.hidden) localizer.localizedMsg("BurndownDataBuilder.Sprint_timeline")
        else localizer.localizedMsg("BurndownDataBuilder.Timeline")

    protected abstract fun calculateRealBurndown(monitor: ReportCalculationMonitor)

    private fun calculateIdealBurndown(zone: DateTimeZone): List<Float> {
        val burndownTimes = HashSet<Long>()
        run {
            var date = from
            while (date < dueDate) {
                if (timeTrackingProvider.isWorkDay(date, zone)) {
                    burndownTimes.add(date)
                }
                date += DateTimeConstants.MILLIS_PER_DAY
            }
        }
        val idealBurndown = ArrayList<Float>()
        // With a total of 20 and 4 work days, each work day lowers the line by 5; with no work
        // days the line stays flat.
        val burndownInDay = if (burndownTimes.isNotEmpty()) sprintTotalEstimation / burndownTimes.size else 0f
        var currentRemain = sprintTotalEstimation
        var date = from
        // dueDate is included, so the list has one point more than the period has days. Each point
        // is recorded before that day's decrease.
        while (date <= dueDate) {
            idealBurndown.add(currentRemain)
            if (burndownTimes.contains(date)) {
                currentRemain -= burndownInDay
            }
            // Float rounding over many subtractions can go slightly below zero.
            if (currentRemain < 0) {
                currentRemain = 0f
            }
            date += DateTimeConstants.MILLIS_PER_DAY
        }
        return idealBurndown
    }

    open val isSpentTimeCalculated: Boolean
        get() = false

    fun build(monitor: ReportCalculationMonitor): BurndownReportDataJson {
        init()
        calculateRealBurndown(monitor)
        val zone = report.owner.timezone()
        val ideal = calculateIdealBurndown(zone)
        val remain = ArrayList<Float>()
        val spent = ArrayList<Float>()
        var currentRemain = sprintTotalEstimation
        var currentSpent = 0f
        var notCutOff = true
        // Each point is the value at the day's start, recorded before that day's progress and
        // spent time are applied.
        for ((dayStart, value) in data) {
            remain.add(currentRemain)
            spent.add(currentSpent)
            // The series stop once work is done at or after the due date, or at a day after now.
            // If neither happens, the value after the last day is appended below.
            if (currentRemain <= 0 && dayStart >= dueDate || dayStart > now) {
                notCutOff = false
                break
            }
            currentRemain -= value.progress
            currentSpent += value.spent
        }
        if (notCutOff) {
            remain.add(currentRemain)
            spent.add(currentSpent)
        }

        return BurndownReportDataJson(ideal, remain, if (isSpentTimeCalculated) spent else null, from, dueDate, till, xLabel, yLabel, zone.id)
    }

    override fun createDayData() = DayData()
}
