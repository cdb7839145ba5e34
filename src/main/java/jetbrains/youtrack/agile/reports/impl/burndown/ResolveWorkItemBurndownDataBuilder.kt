/*
 * Builds a burndown for issues, where remaining effort drops when an issue is resolved and, in
 * projects with time tracking on, also when work items are logged. For each issue, burndown walks
 * the resolution history backwards to find the resolved state at the period start, then gathers
 * resolution changes and work items into one list. It sorts that list by time and replays it in
 * burndownFromQueue, which adds progress to the per-day data. It also adds work item durations to
 * each day's spent value and marks the builder so the y-axis label changes.
 */
package jetbrains.youtrack.agile.reports.impl.burndown

import java.util.LinkedList

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.DebugInfoMethods
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.persistence.getTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.workItems

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

import mu.KLogging

class ResolveWorkItemBurndownDataBuilder(report: XdBurndownReport, period: DatePeriod, now: Long) :
        IssueBasedBurndownDataBuilder(report, period, now) {

    /**
     * Becomes true once any issue in the report used work items, and stays true for the rest of
     * the build.
     */
    private var usedWorkItems = false
    override val isSpentTimeCalculated = true

    /**
     * Work items count only when the issue's project has time tracking enabled and a spent time
     * field set.
     */
    private fun XdIssue.isWorkItemBased(): Boolean {
        val settings = this.project.getTimeTrackingSettings()
        return settings.enabled && settings.spentTime != null
    }

    /**
     * Resolution is null for a work item, true for becoming resolved and false for being reopened.
     * Ordering uses the timestamp alone.
     */
    private class EstimationChange(val timestamp: Long, val progress: Float, val resolution: Boolean?) : Comparable<EstimationChange> {
        override fun compareTo(other: EstimationChange) = this.timestamp.compareTo(other.timestamp)
    }

    override val yLabel: String get() {
        return if (usedWorkItems) localizer.localizedMsg("FloatMaxWorkItemBurndownDataBuilder.Effort_remaining/spent") else super.yLabel
    }

    override fun burndown(issue: XdIssue) {
        val changes = LinkedList<EstimationChange>()
        var historicResolvedDate: Long? = issue.resolved
        // resolution events from newest to oldest, so the resolved date can be rolled back step by step
        val reversedEvents = EventMethods.getAbstractPersistentEventsDirect(issue.entity).asQuery(XdAbstractEvent)
                .query(XdAbstractEvent::memberName eq XdIssue::resolved.getDBName(XdIssue::class.entityType))
                .toList()
                .reversed()
        for (event in reversedEvents) {
            val timestamp = event.timestamp
            // Events come newest first, so historicResolvedDate now holds the resolved state at
            // the period start.
            if (timestamp < from) break

            val resolvedDateAfter = historicResolvedDate
            val resolvedDateBefore = event.getOldPropertyValue(historicResolvedDate)
            // Rolled back even for events at or after till, so later changes still correct the
            // starting state.
            historicResolvedDate = resolvedDateBefore

            if (timestamp >= till) continue
            if (resolvedDateBefore == null && resolvedDateAfter == null) {
                logger.warn { "Corrupted resolution event sequence, detected unresolved->unresolved change: ${DebugInfoMethods.toDebugString(event.entity)}" }
                continue
            }
            if (resolvedDateBefore != null && resolvedDateAfter != null) {
                logger.warn { "Corrupted resolution event sequence, detected resolved->resolved change: ${DebugInfoMethods.toDebugString(event.entity)}" }
                continue
            }

            // A null old value means the issue went from unresolved to resolved.
            changes.add(EstimationChange(timestamp, 0f, resolvedDateBefore == null))
        }

        if (issue.isWorkItemBased()) {
            usedWorkItems = true
            issue.workItems.asIterable().forEach {
                val date = it.date
                // Items before from are still queued so they reduce the remaining estimate, but
                // they are not counted as spent.
                if (date >= till) return@forEach

                val progress = it.duration

                changes.add(EstimationChange(date, progress, null))
                if (date < from) return@forEach

                data[getDayStart(date)]?.let { dayData -> dayData.spent = dayData.spent + progress }
            }
        }

        val issueEstimation = estimate(issue)
        val issueWasUnresolvedAtStart = historicResolvedDate == null
        if (issueWasUnresolvedAtStart) {
            sprintTotalEstimation += issueEstimation
        }

        // The sort is stable, so at equal timestamps resolution changes stay ahead of work items.
        changes.sort()

        burndownFromQueue(changes, issueEstimation, issueWasUnresolvedAtStart)
    }

    private fun burndownFromQueue(directOrderedProgressChanges: List<EstimationChange>, initialEstimation: Float,
                                  initialIssueResolved: Boolean) {
        var onlyWorkItemBaseEstimationRemain = initialEstimation
        // The third argument is true when the issue was unresolved at the start, so this starts as
        // its negation.
        var issueResolved = !initialIssueResolved

        for (change in directOrderedProgressChanges) {
            var progress = change.progress
            val resolution = change.resolution

            when {
                resolution == null -> {
                    // Progress is capped at what remains. For example, with estimate 10, a 4 unit
                    // item gives progress 4 and leaves 6. A later 8 unit item is capped to 6 and
                    // leaves 0.
                    if (progress > onlyWorkItemBaseEstimationRemain) progress = onlyWorkItemBaseEstimationRemain
                    onlyWorkItemBaseEstimationRemain -= progress
                    // A resolved issue has already burned its remainder, so logged work still
                    // lowers the remainder but adds no progress.
                    if (issueResolved) progress = 0.0f
                }
                else -> {
                    // Resolving burns what remains, for example 6. Reopening restores it as -6.
                    progress = if (resolution) onlyWorkItemBaseEstimationRemain else -onlyWorkItemBaseEstimationRemain
                    issueResolved = resolution
                }
            }

            // Earlier changes only adjust the running remainder. Days missing from data are
            // skipped.
            if (change.timestamp < from) continue
            data[getDayStart(change.timestamp)]?.let { dayData -> dayData.progress = dayData.progress + progress }
        }
    }

    companion object : KLogging()
}
