package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.query.asIterable

// Reads the estimation of a card from the board's estimation field (as the burndown reports do) and its spent time from its work items
class TimeTrackingDataAccessor<T : Number>(internal val zero: T, internal val sum: (T, T) -> T, private val value: (XdIssue) -> T?) {

    val defaultTimeTrackingData: TimeTrackingData<T>
        get() = TimeTrackingData(this)

    /**
     * A card with no value in the estimation field counts as zero, so sums over cards never meet
     * null.
     */
    internal fun getEstimation(issue: XdIssue): T = value(issue) ?: zero

    /**
     * Spent time is a Float summed over the card's work items, whatever the estimation field type;
     * a card with no work items gives 0.
     */
    internal fun getSpentTime(issue: XdIssue): Float = issue.workItems.asIterable().fold(0f) { total, item -> total + item.duration }

    companion object {
        // null when the board has no estimation field
        fun getAccessor(agile: XdAgile): TimeTrackingDataAccessor<*>? {
            val prototype = agile.timePrototype ?: return null
            // Only period, integer and float fields give an accessor; a field of any other type is
            // treated like no field.
            return when (prototype.type) {
                // Period values are read in minutes, so a board's totals are whole minutes.
                periodFieldType -> TimeTrackingDataAccessor<Int>(0, { a, b -> a + b }) { periodFieldType.getValueInMinutes(it, prototype) }
                integerFieldType -> TimeTrackingDataAccessor<Int>(0, { a, b -> a + b }) { integerFieldType.getValue(it.entity, prototype.entity) }
                floatFieldType -> TimeTrackingDataAccessor<Float>(0f, { a, b -> a + b }) { floatFieldType.getValue(it.entity, prototype.entity) }
                else -> null
            }
        }
    }
}
