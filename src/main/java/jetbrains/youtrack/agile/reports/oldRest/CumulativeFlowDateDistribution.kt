/*
 * XML bean for one cumulative flow entry, written as a series element: a date kept as text and its
 * integer values, in list order.
 */
package jetbrains.youtrack.agile.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "series")
@XmlType(name = "CumulativeFlowDateDistribution")
data class CumulativeFlowDateDistribution(@XmlElement(name = "date") val date: String,
                                          @XmlElement(name = "values") val values: List<Int>)
