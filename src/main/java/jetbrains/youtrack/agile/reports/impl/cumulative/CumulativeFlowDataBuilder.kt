/*
 * Builds cumulative-flow samples per day: the count of issues in each column of a custom field
 * over the report period. Each issue's current field values are replayed backwards through its
 * change events, and changes inside the period become per-day deltas. Issues that already existed
 * at the period start add to a starting distribution instead. build runs init, collects the
 * deltas, then adds each day's deltas to a running total to produce one sample per day.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.impl.history.DayDistributedDataBuilder
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.le
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.joda.time.DateTimeConstants

class CumulativeFlowDataBuilder(private val report: XdCumulativeFlowReport, period: DatePeriod, now: Long): DayDistributedDataBuilder<CumulativeFlowDataBuilder.DayData>(period, now) {
  private val prototype = report.customFieldPrototype
  private val fieldMemberName = prototype.id
  private val seriesIndex = report.seriesIndex
  private val size = report.columnPresentations.size
  /**
   * Column counts at the period start, for issues created no later than from. Indexed the same way
   * as DayData.deltas.
   */
  private val justBeforeSprintStartDistribution = IntArray(size)

  private fun getIssues() = report.issues.query(XdIssue::created le till)

  private val xLabel
  get() = report.xLabel

  private val yLabel
  get() = localizer.localizedMsg("CumulativeFlowDataBuilder.Total_number_of_tasks")

  /**
   * Sets monitor.progress to the percentage of issues processed. The division only happens inside
   * the loop, so totalCount is at least 1 there.
   */
  private fun cumulate(monitor: ReportCalculationMonitor) {
    val issues = getIssues().toList()
    val totalCount = issues.size
    var processedCount = 0
    for (issue in issues) {
      cumulateIssue(issue)

      ++processedCount
      monitor.progress = 100*processedCount/totalCount
    }
  }

  /**
   * Walks events from newest to oldest, so states always holds the field values as they were just
   * before the event being looked at.
   */
  private fun cumulateIssue(issue: XdIssue) {
    val states = prototype.getValues(issue).toMutableSet()
    for (pEvent in EventMethods.getAbstractPersistentEventsReversed(issue.entity, null).asQuery(XdAbstractEvent).asIterable()) {
      if (pEvent.memberName != fieldMemberName) continue

      val timestamp = pEvent.timestamp
      // Changes at or after till only rewind states. They record no delta because they fall
      // outside the sampled days.
      if (timestamp >= till) {
        revert(states, pEvent)
        continue
      }

      if (timestamp < from) break  // There is no sense to iterate further.

      revertAndSaveDeltas(states, pEvent, timestamp)
    }

    val created = issue.created
    // Example: current states {Done}; on day 3 an event added Done and removed Open, giving Done
    // +1 and Open -1 on day 3. states is now {Open}. If the issue was created on day 1, Open gets
    // +1 on day 1.
    if (created > from) {
      saveAsDeltas(states, created)
    } else {
      saveAsInitialDistribution(states)
    }
  }

  private fun revert(states: MutableSet<XdField>, pEvent: XdAbstractEvent) {
    states.removeAll(pEvent.addedLinks.map { it.toXd() as XdField })
    states.addAll(pEvent.removedLinks.map { it.toXd() as XdField })
  }

  private fun revertAndSaveDeltas(states: MutableSet<XdField>, pEvent: XdAbstractEvent, timestamp: Long) {
    // Events whose day has no bucket are skipped entirely, and states is not rewound for them.
    val data: DayData = data[getDayStart(timestamp)] ?: return

    for (addedLink in pEvent.addedLinks) {
      val field = addedLink.toXd() as XdField
      states.remove(field)
      data.changeDelta(field, 1)
    }
    for (removedLink in pEvent.removedLinks) {
      val field = removedLink.toXd() as XdField
      states.add(field)
      data.changeDelta(field, -1)
    }
  }

  private fun saveAsDeltas(states: Set<XdField>, timestamp: Long) {
    val data: DayData = data[getDayStart(timestamp)] ?: return
    for (state in states) data.changeDelta(state, 1)
  }

  /**
   * Values whose presentation is not one of the report's series are ignored.
   */
  private fun DayData.changeDelta(state: XdField, change: Int) {
    seriesIndex[state.presentation]?.let {
      this.deltas[it] += change
    }
  }

  private fun saveAsInitialDistribution(states: Set<XdField>) {
    for (state in states) {
      seriesIndex[state.presentation]?.let {
        justBeforeSprintStartDistribution[it]++
      }
    }
  }

  fun build(monitor: ReportCalculationMonitor) : CumulativeFlowReportDataJson {
    init()
    cumulate(monitor)

    val samples = ArrayList<List<Int>>()
    // The first sample is the starting distribution, and each later sample is taken after one
    // day's deltas have been applied.
    val currentDistribution = justBeforeSprintStartDistribution.copyOf(size)
    samples.add(currentDistribution.toList())
    // Samples stop at whichever comes first, now or till.
    val upperBound = if (now < till) now else till
    var day = from
    while (day < upperBound) {
      val data = data[day] ?: continue
      data.applyDeltas(currentDistribution)
      day += DateTimeConstants.MILLIS_PER_DAY
      samples.add(currentDistribution.toList())
    }

    return CumulativeFlowReportDataJson(samples, from, till, report.columnPresentations, report.columnColors, xLabel, yLabel,
      userProfileService.getGeneralUserProfile(report.owner.entity).timeZone.id)
  }

  private fun IntArray.toList(): List<Int> {
    return ArrayList<Int>(size).let {
      for (i in 0 until this.size) {
        it.add(this[i])
      }
      it
    }
  }

  override fun createDayData() = DayData(size)

  class DayData(size: Int) {
    val deltas = IntArray(size)

    fun applyDeltas(currentDistribution: IntArray) {
      for (i in 0 until currentDistribution.size) {
        currentDistribution[i] = currentDistribution[i] + deltas[i]
      }
    }
  }

}
