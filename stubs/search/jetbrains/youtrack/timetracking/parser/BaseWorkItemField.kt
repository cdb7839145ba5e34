// Stand-in for the YouTrack tracker's search and commands: the time tracking (work item) search fields.
package jetbrains.youtrack.timetracking.parser

import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.keyword.usersByLogin
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.persistence.workItems
import kotlinx.dnq.toXd

/** A field over the work items of issues; boards warn about them in their queries. */
abstract class BaseWorkItemField(name: String) : HostField(name)

/** `work author: <login>`: the issues with work items by the user. */
class WorkAuthorField : BaseWorkItemField("work author") {
    override fun findValues(name: String, projects: Collection<Entity>): List<IFieldValue<*>> = usersByLogin(name)

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?) =
        issue.toXd<XdIssue>().workItems.any { it.author == value?.fieldValue }
}
