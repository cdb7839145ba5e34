/*
 * Migration that gives each agile board still lacking report settings a new settings entity and
 * derives its burndown options from the board's current state. Boards are handled in batches. For
 * each board, the owner's last visited sprint and the board's live scheduled sprints decide
 * whether burndown is turned off. Otherwise the swimlane filter query and a y-axis mode are copied
 * in. The migration is marked applied only after the whole batch loop returns.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileReportSettings
import jetbrains.youtrack.agile.persistence.XdBurndownYAxis
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.canUseTimeTracking
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.agile.profile.AgileUserProfileService
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

class RefactoringCreateReportConfigs : XdRefactoring() {

    override fun getName(): String {
        return "jetbrains.youtrack.agile.refactoring.RefactoringCreateReportConfigs"
    }

    override fun apply(meta: XdApplicationMetaData) {
        val agileUserProfileService = ServiceLocator.getBean("agileUserProfileService") as AgileUserProfileService

        // The query matches only boards whose reportSettings is null, so a board handled here
        // drops out of it and a rerun skips it.
        XdAgile.filter { it.reportSettings eq null }
                .processInBatchesReducingSequence("Processed %d boards", { agile ->
                    agile.reportSettings = XdAgileReportSettings.new()
                    val lastVisitedSprint = agileUserProfileService.getProfile(agile.owner).getLastVisitedSprint(agile)
                    // Archived and obsolete sprints are excluded, and "ne true" also keeps sprints
                    // whose flags are null; unscheduled sprints are then dropped in memory, per
                    // entity.
                    val scheduledSprints = agile.sprints.filter { (it.archived ne true) and (it.obsolete ne true) }.asSequence().filter { !it.isUnscheduled }

                    // A null lastVisitedSprint does not disable burndown by itself; only an
                    // unscheduled last sprint or no live scheduled sprint does.
                    if (lastVisitedSprint?.isUnscheduled == true || scheduledSprints.none()) {
                        agile.reportSettings.doNotUseBurndown = true
                    } else {
                        val swimlaneSettings = agile.swimlaneSettings
                        // Only issue-based swimlanes carry a filter query; other swimlane types
                        // leave subQuery unset.
                        if (swimlaneSettings is XdIssueBasedSwimlaneSettings) {
                            agile.reportSettings.subQuery = swimlaneSettings.filterSwimlanesQuery
                        }

                        // Without a time prototype, yAxis keeps whatever the new settings entity
                        // defaults to.
                        if (agile.timePrototype != null) {
                            if (agile.canUseTimeTracking) {
                                agile.reportSettings.yAxis = XdBurndownYAxis.ESTIMATION_AND_SPENT_TIME
                            } else {
                                agile.reportSettings.yAxis = XdBurndownYAxis.ESTIMATION
                            }
                        }
                    }
                })
        markApplied()
    }

    /**
     * Returns false at the first live unscheduled sprint, and true otherwise, including for an
     * empty query.
     */
    private fun getAllScheduled(sprints: XdQuery<XdSprint>): Boolean {
        sprints.filter { (it.archived ne true) and (it.obsolete ne true) }.asSequence().forEach { if (it.isUnscheduled) return false }
        return true
    }
}
