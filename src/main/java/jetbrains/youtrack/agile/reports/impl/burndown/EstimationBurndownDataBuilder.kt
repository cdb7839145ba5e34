/*
 * Base burndown builder that measures work by the report's estimation custom field, or counts each
 * issue as 1 when there is none. On construction it chooses, by field type, one lambda that reads
 * an issue's current estimate and one that converts a raw change value to Float. estimate applies
 * the issue reader, and yLabel picks the axis wording by whether a field is set.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.periodField.periodFieldType

abstract class EstimationBurndownDataBuilder(report: XdBurndownReport, period: DatePeriod, now: Long) :
        BurndownDataBuilder(report, period, now) {

    /**
     * Read once from the report; null switches the builder to counting tasks.
     */
    private val estimationPrototype = report.estimationPrototype
    override val yLabel: String
        get() {
            return if (estimationPrototype != null) {
                localizer.localizedMsg("EstimationBurndownDataBuilder.Effort_remaining_{0}", estimationPrototype.name)
            } else {
                localizer.localizedMsg("EstimationBurndownDataBuilder.Remaining_tasks")
            }
        }

    /**
     * Assigned in init only for period, integer and float field types.
     */
    private lateinit var estimationFieldValueGetter: (XdIssue) -> Float
    /**
     * Converts a raw changed value; a null value becomes 0.
     */
    private lateinit var estimationEventValueGetter: (Comparable<*>?) -> Float
    /**
     * Set to the prototype id when a field exists, otherwise stays null.
     */
    private var estimationMemberName: String? = null

    init {
        if (estimationPrototype != null) {
            estimationMemberName = estimationPrototype.id
            val type = estimationPrototype.type
            when (type) {
                periodFieldType -> {
                    // Period values arrive as Int and are widened to Float.
                    estimationEventValueGetter = { value -> if (value == null) 0f else (value as Int).toFloat() }
                    // The issue reader uses minutes, and a missing value becomes 0.
                    estimationFieldValueGetter = { issue ->
                        (periodFieldType.getValueInMinutes(issue, estimationPrototype) ?: 0).toFloat()
                    }
                }
                integerFieldType -> {
                    estimationEventValueGetter = { value -> if (value == null) 0f else (value as Int).toFloat() }
                    estimationFieldValueGetter = { issue ->
                        integerFieldType.getValue(issue.entity, estimationPrototype.entity)?.toFloat() ?: 0f
                    }
                }
                floatFieldType -> {
                    // The safe cast turns a null or non-Float value into 0 instead of throwing.
                    estimationEventValueGetter = { value -> value as? Float ?: 0f }
                    estimationFieldValueGetter = { issue ->
                        floatFieldType.getValue(issue.entity, estimationPrototype.entity) ?: 0f
                    }
                }
            }
        }
    }

    /**
     * Without an estimation field each issue weighs 1, so summed estimates become issue counts;
     * three issues give 3.
     */
    protected fun estimate(issue: XdIssue): Float {
        return if (estimationPrototype != null)
            estimationFieldValueGetter(issue)
        else 1f
    }
}
