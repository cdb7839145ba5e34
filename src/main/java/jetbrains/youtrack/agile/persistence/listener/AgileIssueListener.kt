/*
 * Before workflow runs on an issue, the listener keeps its sprint membership in line with its
 * project. First it removes the issue from explicit sprints whose board no longer covers the
 * issue's project. Then, if the issue is becoming reported or its project changed, it adds the
 * issue to the project's default sprints. Boards that already hold the issue in an explicit sprint
 * are skipped.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class AgileIssueListener : BeforeWorkflowListener {

    override fun onBeforeWorkflowExecuted(issue: Entity) {
        val xdIssue = issue.toXd<XdIssue>()
        // Must run before default-sprint handling, so that boards just dropped no longer count as
        // already holding the issue.
        val projectChanged = handleProjectChange(xdIssue)
        handleDefaultSprints(xdIssue, projectChanged)
    }

    private fun handleDefaultSprints(issue: XdIssue, projectChanged: Boolean) {
        if (issue.becomesReported || projectChanged) {
            var agiles: MutableSet<XdAgile>? = null

            agileCache.getDefaultSprints(issue.project.entity).forEach { sprint ->
                val xdSprint = sprint.toXd<XdSprint>()

                // Filled lazily on the first default sprint, so no query runs when the project has
                // none.
                if (agiles == null) {
                    agiles = SprintImpl.getIssueExplicitSprints(issue.entity).asQuery(XdSprint).mapDistinct(XdSprint::agile).asIterable().toMutableSet()
                }

                val agile = xdSprint.agile
                if (!agiles!!.contains(agile)) {
                    if (agile.swimlaneSettingsLogic.isSwimlane(issue)) {
                        xdSprint.addIssue(issue)
                    } else {
                        // Add only when the issue's state matches one of the board's column values
                        val agileColumns = agile.columnSettings.flatMapDistinct(XdAgileColumn::fieldValues).asIterable().map{it.name.toLowerCase()}.toSet()

                        // The first value of the board's state field, lowercased so "Open" matches
                        // a column value "open"; with no state field or no value it stays null and
                        // the issue is not added.
                        val state = agile.statePrototype?.getValues(issue)?.firstOrNull()?.name?.toLowerCase()
                        if (state != null && agileColumns.contains(state)) {
                            xdSprint.addIssue(issue)
                        }
                    }
                }
            }
        }
    }

    private fun handleProjectChange(issue: XdIssue): Boolean {
        if (issue.hasChanges(XdIssue::project)) {
            SprintImpl.getIssueExplicitSprints(issue.entity).asQuery(XdSprint).asIterable().filter { sprint ->
                !sprint.agile.projects.contains(issue.project)
            }.forEach { sprint ->
                sprint.removeIssue(issue)
            }
            // True whenever the project changed, even if no sprint was removed.
            return true
        }
        return false
    }
}
