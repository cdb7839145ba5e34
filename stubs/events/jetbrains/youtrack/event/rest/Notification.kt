// Stand-in for the YouTrack tracker's notifications: the text of the mail about an issue's latest change, as the mail templates write it.
package jetbrains.youtrack.event.rest

import jetbrains.charisma.plugins.IIssueAdapter
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.sprint.event.AgileNotificationUtils
import jetbrains.youtrack.agile.sprint.event.AgileToSprints
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.findReadable
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

/**
 * The lines of the mail to the reader about the latest change of an issue: for each board whose sprints the change touched,
 * "Board: +added -removed" (the sprint change template), then the issue's sprints on each board (the issue footer).
 */
@Path("issue/{issue}/notification")
class NotificationResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("issue") id: String): List<String> = transientEntityStore.transactional {
        val issue = XdIssue.findReadable(id)
        val events = (ServiceLocator.getBean("issueChanges") as IssueChanges).events(issue.entity)
        buildList {
            events.filter { it.first == events.lastOrNull()?.first && it.second.getId() == "SPRINT" }.flatMap { AgileToSprints.getAgilesToSprints(it.third) }.forEach {
                add("${it.agile}: +${it.addedSprints.joinToString()} -${it.removedSprints.joinToString()}")
            }
            val sprints = AgileNotificationUtils.getAgilesToSprints(object : IIssueAdapter { override fun getAdaptedIssue() = issue.entity })
            for ((agile, inAgile) in sprints) {
                add("Sprints of ${agile.getProperty("name")}: " + inAgile.joinToString { "${AgileNotificationUtils.getSprintPresentation(it)} <${AgileNotificationUtils.getSprintUrl(it)}>" })
            }
        }
    }
}
