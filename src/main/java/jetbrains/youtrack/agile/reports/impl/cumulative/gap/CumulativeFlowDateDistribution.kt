/*
 * Holds one date label together with a list of integer counts.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative.gap

open class CumulativeFlowDateDistribution(open val date: String = "", open val values: List<Int> = listOf())
