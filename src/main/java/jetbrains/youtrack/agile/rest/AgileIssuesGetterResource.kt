/*
 * Takes posted issue references for a board and keeps only those that findSecuredOrNull resolves.
 * Each kept issue is returned with the board's sprints that contain it, plus the board's swimlane
 * filter.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.POST
import javax.ws.rs.Produces

import jetbrains.charisma.main.findSecuredOrNull
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlinx.dnq.query.asIterable

@Produces("application/json")
open class AgileIssuesGetterResource(val agile: Agile): Resource<Entity> {
    @POST
    fun getIssues(issues: List<AgileIssueData>): List<AgileIssueData> {
        // Read once and shared by every result, so isSwimlane is evaluated against the same board
        // settings for all issues.
        val swimlaneFilter = agile.xdEntity.swimlaneSettingsLogic.swimlaneFilter
        val sprintLogic = agile.xdEntity.sprintLogic
        // Entries without an issue, or whose issue resolves to null, are dropped. The result can
        // therefore be shorter than the input, with the remaining entries kept in input order.
        return issues.map { agileIssue ->
            agileIssue.issue?.let { findSecuredOrNull(it) }?.let { issue ->
                AgileIssueData(sprintLogic.getIssueSprints(issue.xdEntity)
                        .asIterable()
                        .map { XodusDatabase.wrap(Sprint::class.java, it.entity) }, issue, swimlaneFilter)
            }
        }.filterNotNull()
    }
}
