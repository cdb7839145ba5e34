/*
 * Base XML bean naming a chart axis type; XmlSeeAlso makes JAXB bind the period subclass along
 * with it.
 */
package jetbrains.youtrack.agile.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "axisType")
@XmlType(name = "AxisTypeBean")
@XmlSeeAlso(AxisPeriodTypeBean::class)
open class AxisTypeBean(@XmlElement(name = "name") val name: String)
