// Stand-in for the YouTrack tracker's old REST API: an issue with the fields plug-ins add (GET /rest/issue/{id}).
package jetbrains.charisma.rest

import jetbrains.charisma.service.SprintFieldMarshaller
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

/** An issue of the old REST API: its readable id and its fields (here the "sprint" field, when the issue has sprints). */
class OldIssue(val id: String, val field: List<IssueField>)

@Path("issue/{issue}")
class IssueResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("issue") id: String): OldIssue = transientEntityStore.transactional {
        val issue = XdIssue.all().asSequence().firstOrNull { it.idReadable == id && it.isAccessible(Operation.READ) }
            ?: throw NotFoundException("No issue $id")
        OldIssue(id, listOfNotNull((ServiceLocator.getBean("sprintFieldMarshaller") as SprintFieldMarshaller).marshall(issue.entity)))
    }
}
