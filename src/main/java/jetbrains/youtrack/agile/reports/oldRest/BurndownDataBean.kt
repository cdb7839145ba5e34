/*
 * Packs a burndown report and its computed data into a JAXB bean under the "burndown" root
 * element, with every field read once during construction. Float series pass through data.convert,
 * and each resulting pair becomes a BurndownPoint. The report's estimation field prototype picks
 * the y-axis type and the remaining-effort presentation, and the report also supplies the last
 * calculation time.
 */
package jetbrains.youtrack.agile.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.reports.impl.burndown.BurndownReportDataJson
import jetbrains.youtrack.agile.reports.impl.burndown.XdBurndownReport
import jetbrains.youtrack.reports.oldRest.ReportDataBean
import jetbrains.youtrack.timetracking.periodField.periodFieldType

@XmlRootElement(name = "burndown")
@XmlType(name = "BurndownDataBean")
class BurndownDataBean(private val report: XdBurndownReport, data: BurndownReportDataJson) : ReportDataBean(report) {

    @XmlElement(name = "xlabel")
    val xlabel = data.xlabel

    @XmlElement(name = "ylabel")
    val ylabel = data.ylabel

    @XmlElement(name = "yaxisType")
    val yaxisType = getAxisTypeBean()

    @XmlElement(name = "idealBurndown")
    val idealBurndown = data.ideal.convert(data)

    @XmlElement(name = "remainingEstimation")
    val remainingEstimation = data.remain.convert(data)

    @XmlElement(name = "cumulativeSpentTime")
    val cumulativeSpentTime = data.spent?.convert(data) ?: emptyList()

    @XmlElement(name = "sprintFinish")
    val sprintFinish = data.convert(data.dueDate)

    @XmlElement(name = "timezone")
    val timezone = data.findZone().toTimeZone()

    @XmlElement(name = "remainingEffortPresentation")
    val remainingEffortPresentation = data.getRemainingEffortPresentation(report.estimationPrototype)

    @XmlElement(name = "lastCalculatedDate")
    val lastCalculatedDate = report.lastCalculated

    // Period-typed estimation fields get the extended axis description with time units
    private fun getAxisTypeBean(): AxisTypeBean? {
        // With no estimation prototype, the function returns null and yaxisType is left unset.
        val estimationPrototype: XdCustomFieldPrototype? = report.estimationPrototype
        return estimationPrototype?.let {
            if (it.type == periodFieldType) AxisPeriodTypeBean()
            else AxisTypeBean(it.typeName)
        }
    }

    /**
     * Shared by the ideal, remaining and spent series, so all three go through the same
     * conversion.
     */
    private fun List<Float>.convert(data: BurndownReportDataJson) = data.convert(this).map {
        // The second element must be a Number, or the cast throws.
        BurndownPoint(it.first, (it.second as Number).toFloat())
    }
}
