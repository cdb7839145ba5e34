// Stand-in for the YouTrack tracker's old REST API: an issue with the fields plug-ins add (GET /rest/issue/{id}), and reporting one (PUT /rest/issue).
package jetbrains.charisma.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.service.SprintFieldMarshaller
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.findReadable
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import java.net.URI
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PUT
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

/** An issue of the old REST API: its readable id and its fields (here the "sprint" field, when the issue has sprints). */
class OldIssue(val id: String, val field: List<IssueField>)

@Path("issue/{issue}")
class IssueResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("issue") id: String): OldIssue = transientEntityStore.transactional {
        val issue = XdIssue.findReadable(id)
        OldIssue(id, listOfNotNull((ServiceLocator.getBean("sprintFieldMarshaller") as SprintFieldMarshaller).marshall(issue.entity)))
    }
}

@Path("issue")
class NewIssueResource {
    /** Reports an issue in the project (short name) with the summary; answers 201 with its location. */
    @PUT
    fun create(@QueryParam("project") project: String, @QueryParam("summary") summary: String): Response {
        val user = loggedInUser.toXd<XdUser>()
        val xdProject = XdProject.findByShortName(project)?.takeIf { user.hasPermissionInProject(Permission.CREATE_ISSUE, it) }
            ?: throw NotFoundException("No project $project")
        val issue = XdIssue.new { this.project = xdProject; this.summary = summary }
        issue.report(user)
        flush()
        return Response.created(URI.create("/rest/issue/${issue.idReadable}")).build()
    }
}
