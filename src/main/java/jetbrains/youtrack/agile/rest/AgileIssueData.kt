/*
 * Pairs an issue with its sprints for agile responses. Both id and isSwimlane dereference issue
 * with !!, so they throw when no issue is set. The default filter treats no issue as a swimlane.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.persistent.XdIssue

open class AgileIssueData(
    open val sprints: List<Sprint> = emptyList(),
    open val issue: Issue? = null,
    private val swimlaneFilter: (XdIssue) -> Boolean = { false }
) : DelegateProvider<AgileIssueData>() {

    override val id: String
        get() = issue!!.id

    open val isSwimlane: Boolean
        get() = swimlaneFilter(issue!!.xdEntity)
}
