/*
 * Exposes burndown chart data for serialization, computing every public property on each read from
 * the wrapped JSON data and the owning report. Both constructor arguments default to null, so an
 * empty instance can be built, but any property that reaches a missing one throws
 * NullPointerException. Float series become BurndownPoint lists through the JSON object's own
 * convert, which yields time and value pairs.
 */
package jetbrains.youtrack.agile.reports.impl.burndown.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.youtrack.agile.reports.impl.burndown.BurndownReportDataJson
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.reports.impl.gap.ReportData
import jetbrains.youtrack.timetracking.periodField.periodFieldType

class BurndownReportData(
        @JsonIgnore private val _data: BurndownReportDataJson? = null,
        @JsonIgnore private val _report: AbstractBurndownReport? = null

) : ReportData() {
    override val id = "burndownReportData"
    val xlabel: String
        get() = data.xlabel
    val ylabel: String
        get() = data.ylabel

    // Period estimation fields get an axis type carrying time units, others a plain one named after the field type
    val yaxisType: AxisType?
        get() {
            // Without an estimation prototype there is no y axis type, and it serializes as null.
            val prototype = report.xdEntity.estimationPrototype ?: return null
            return if (prototype.type == periodFieldType) {
                AxisPeriodType()
            } else {
                // Other field kinds are wrapped as CustomField to read their type's name.
                val name = XodusDatabase.wrap(CustomField::class.java, prototype.entity).customFieldType.name
                AxisType(name)
            }
        }

    val ideal: List<BurndownPoint>
        get() = data.ideal.convert(data)
    val remainingEstimation: List<BurndownPoint>
        get() = data.remain.convert(data)
    /**
     * The spent-time series is optional: null in the JSON stays null here.
     */
    val cumulativeSpentTime: List<BurndownPoint>?
        get() = data.spent?.convert(data)
    val sprintFinish: String
        get() = data.convert(data.dueDate)
    val remainingEffortPresentation: String
        get() = data.getRemainingEffortPresentation(report.xdEntity.estimationPrototype)

    @get:JsonIgnore
    private val data: BurndownReportDataJson
        get() = _data ?: throw NullPointerException("Not initialized with json data")

    @get:JsonIgnore
    private val report: AbstractBurndownReport
        get() = _report ?: throw NullPointerException("Not initialized with report")

    /**
     * Destructures each pair from data.convert and narrows the value to Float.
     */
    private fun List<Float>.convert(data: BurndownReportDataJson): List<BurndownPoint> = data.convert(this).map {(time, value) ->
        BurndownPoint(time, value.toFloat())
    }
}
