/*
 * Carries the finished data of a cumulative flow chart: rows of integer samples spanning from to
 * till, with matching column names and colors, axis labels and a zone id.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.youtrack.agile.reports.TimeConverting

data class CumulativeFlowReportDataJson(
    val samples: List<List<Int>>,
    override val from: Long,
    val till: Long,
    val columnNames: List<String>,
    val columnColors: List<IndexedPallete>,
    val xlabel: String,
    val ylabel: String,
    override val zoneId: String
) : TimeConverting
