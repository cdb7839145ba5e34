/*
 * Packs a cumulative flow report's data into a JAXB bean under the "cumulativeFlow" root element.
 * The axis labels, column names, colour indices, dated samples and timezone are all read from the
 * data object during construction.
 */
package jetbrains.youtrack.agile.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.agile.reports.impl.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.agile.reports.impl.cumulative.XdCumulativeFlowReport
import jetbrains.youtrack.reports.oldRest.ReportDataBean

@XmlRootElement(name = "cumulativeFlow")
@XmlType(name = "CumulativeFlowBean")
class CumulativeFlowBean(report: XdCumulativeFlowReport, data: CumulativeFlowReportDataJson) : ReportDataBean(report) {

    @XmlElement(name = "xlabel")
    val xlabel = data.xlabel

    @XmlElement(name = "ylabel")
    val ylabel = data.ylabel

    @XmlElement(name = "name")
    val name = data.columnNames

    /**
     * Colours are sent as their index values, not as colour objects.
     */
    @XmlElement(name = "color")
    val color = data.columnColors.map { it.index }

    @XmlElement(name = "sample")
    val sample = data.convert(data.samples).map {
        CumulativeFlowDateDistribution(it.first, it.second)
    }

    @XmlElement(name = "timezone")
    val timezone = data.findZone().toTimeZone()
}
