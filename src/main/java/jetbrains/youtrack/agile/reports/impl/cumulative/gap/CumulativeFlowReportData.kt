/*
 * Adapts CumulativeFlowReportDataJson to ReportData: each property reads through to the wrapped
 * JSON, exposing columnNames as names and colors as their index values.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.youtrack.agile.reports.impl.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.reports.impl.gap.ReportData

open class CumulativeFlowReportData(
  @JsonIgnore private val _data: CumulativeFlowReportDataJson? = null
) : ReportData() {

  override val id: String
    get() = "cumulativeFlowData"

  open val xlabel: String
    get() = getData().xlabel

  open val ylabel: String
    get() = getData().ylabel

  open val names: List<String>
    get() = getData().columnNames

  open val colors: List<Int>
    get() = getData().columnColors.map { it.index }

  open val sample: List<CumulativeFlowDateDistribution>
  get() = getData().convert(getData().samples).map { CumulativeFlowDateDistribution(it.first, it.second) }

  @JsonIgnore
  private fun getData(): CumulativeFlowReportDataJson = _data ?: throw NullPointerException("Not initialized with json data")
}
