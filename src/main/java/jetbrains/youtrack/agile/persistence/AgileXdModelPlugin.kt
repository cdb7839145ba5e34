/*
 * Gives three report entities an optional link to one agile board.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.estimation.XdEstimationReport
import jetbrains.youtrack.reports.impl.gantt.XdFieldSort
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1

/**
 * Deleting the board only clears this link, so the report survives.
 */
var XdEstimationReport.board by xdLink0_1(XdAgile, "groupByBoard", onTargetDelete = OnDeletePolicy.CLEAR)

/**
 * Deleting the board also deletes the axis.
 */
var XdReportAxis.board by xdLink0_1(XdAgile, "board", onTargetDelete = OnDeletePolicy.CASCADE)

var XdFieldSort.board by xdLink0_1(XdAgile, "board", onTargetDelete = OnDeletePolicy.CASCADE)
