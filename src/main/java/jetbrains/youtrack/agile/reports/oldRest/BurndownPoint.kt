/*
 * Immutable XML bean for one burndown chart point: a time kept as preformatted text, plus its
 * numeric value.
 */
package jetbrains.youtrack.agile.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "point")
@XmlType(name = "BurndownPoint")
data class BurndownPoint(
        @XmlElement(name = "time") val time: String,
        @XmlElement(name = "value") val value: Float
)
