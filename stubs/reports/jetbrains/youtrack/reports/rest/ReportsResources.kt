// Stand-in for the YouTrack tracker: reports over REST (/api/reports: a user's reports of the types the plug-ins map; /rest/reports: their data as the old REST beans)
package jetbrains.youtrack.reports.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.json.GapJson
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.reportTypeMapping
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.toXd
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

/** The report [id] names, if the signed-in user may read it. */
private fun readableReport(id: String): Report<*> {
    val report = reportTypeMapping.wrap(XodusDatabase.findEntity(id)) ?: throw NotFoundException("No report $id")
    if (!report.canAccess()) throw ForbiddenException()
    return report
}

@Path("reports")
class ReportsResource {
    /** Creates a report of the body's `$type` owned by the user; `query` is the search its issues match. */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(body: String): Entity {
        val json = GapJson.mapper.readTree(body)
        val values = GapJson.read(json, Report::class.java) as? Report<*> ?: throw BadRequestException("\$type of a report expected")
        return XodusDatabase.create(values.javaClass).also {
            it.updateFrom(values)
            it.xdEntity.owner = loggedInUser.toXd()
            it.xdEntity.query = json["query"]?.asText()
        }
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("id") id: String): Entity = readableReport(id)
}

@Path("reports")
class OldReportsResource {
    /** The report's data as the plug-in's bean. */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON)
    fun get(@PathParam("id") id: String): Any {
        return reportsService.getDataBean(readableReport(id).xdEntity) ?: throw NotFoundException()
    }
}
