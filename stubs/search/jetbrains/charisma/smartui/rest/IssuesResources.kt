// Stand-in for the YouTrack tracker's search and commands: the tracker's own REST entry points to issues (search, create, add spent time) and commands.
package jetbrains.charisma.smartui.rest

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.satisfyConditions
import jetbrains.charisma.keyword.findEntityById
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.commands.CommandException
import jetbrains.charisma.smartui.commands.CommandService
import jetbrains.charisma.smartui.keyword.HostCommandExecutor
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.json.GapJson
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.findReadable
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.timetracking.persistence.XdWorkItem
import jetbrains.youtrack.timetracking.persistence.getTimeTrackingSettings
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import javax.ws.rs.PathParam
import javax.ws.rs.Consumes
import javax.ws.rs.DefaultValue
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

private const val JSON = "application/json"

/** An issue as the tracker's REST API shows it (the `fields` parameter picks the properties). */
class IssueData(private val issue: XdIssue) {
    val id: String get() = issue.entity.toIdString()
    val idReadable: String get() = issue.idReadable
    val summary: String? get() = issue.summary
    val description: String? get() = issue.description
    val created: Long? get() = issue.created
    val resolved: Long? get() = issue.resolved
    val reporter: String? get() = issue.reporter?.login
    val project: Map<String, String> get() = issue.project.let { mapOf("id" to it.entity.toIdString(), "shortName" to it.shortName, "name" to it.name) }
    /** Field name to the value's name (a list for several values; null when empty). */
    val customFields: Map<String, Any?>
        get() = issue.project.let { project ->
            XdCustomFieldPrototype.all().asSequence().filter { it.getProjectCustomField(project) != null }.associate { prototype ->
                prototype.presentation to prototype.getValue(issue).let { value -> if (value is Collection<*>) value.map { name(it) } else value?.let { name(it) } }
            }
        }

    private fun name(value: Any?): Any? = when (value) {
        is jetbrains.charisma.customfields.persistence.fields.XdField -> value.name
        is XdUser -> value.login
        else -> value
    }
}

/**
 * Without a fields parameter this stub writes id, idReadable, summary and the project's shortName,
 * while the YouTrack REST API returns only id and $type.
 */
private fun write(value: Any?, fields: String?): String =
    GapJson.mapper.writeValueAsString(GapJson.write(value, GapJson.parseFields(fields ?: "id,idReadable,summary,project(shortName)")))

private fun readBody(body: String): JsonNode = runCatching { GapJson.mapper.readTree(body) }.getOrNull() ?: throw BadRequestException("JSON body expected")

/** An issue named in a request: `{"idReadable": "DEMO-1"}` or `{"id": "<entity id>"}`. */
private fun findIssue(node: JsonNode, byReadableId: Lazy<Map<String, XdIssue>>): XdIssue {
    node["id"]?.asText()?.findEntityById()?.takeIf { it.type == XdIssue.entityType }?.let { return it.toXd() }
    val idReadable = node["idReadable"]?.asText() ?: node.takeIf { it.isTextual }?.asText() ?: throw BadRequestException("Issue id expected")
    return byReadableId.value[idReadable.lowercase()] ?: throw BadRequestException("Unknown issue $idReadable")
}

/** The issue a path names by its entity id or readable id, if the user may read it (404 otherwise). */
private fun pathIssue(id: String): XdIssue =
    id.findEntityById()?.takeIf { it.type == XdIssue.entityType }?.toXd<XdIssue>()?.takeIf { it.isAccessible(Operation.READ) } ?: XdIssue.findReadable(id)

@Path("issues")
class IssuesResource {
    /** The issues the user may read that match [query]. */
    @GET
    @Produces(JSON)
    fun search(@QueryParam("query") @DefaultValue("") query: String, @QueryParam("fields") fields: String?,
               @QueryParam("\$skip") @DefaultValue("0") skip: Int, @QueryParam("\$top") @DefaultValue("-1") top: Int): String {
        val user = loggedInUser
        val context = Context()
        val result = parser.parse(emptyList(), query, context)
        result.syntaxErrors.toList().takeIf { it.isNotEmpty() }?.let { throw BadRequestException(it.joinToString("; ")) }
        val issues = result.getIssues(context, user).map { it.toXd<XdIssue>() }.filter { it.isAccessible(Operation.READ, user.toXd()) }.drop(skip)
        // A missing $top returns every match here, whereas the YouTrack REST API returns a page of
        // 42 entities by default.
        return write((if (top >= 0) issues.take(top) else issues).map { IssueData(it) }, fields)
    }

    /** A plug-in's sub-resource of an issue the user may read (a [PluginResource] bean), e.g. /api/issues/{id}/sprints. */
    @Path("{id}/{path}")
    fun plugin(@PathParam("id") id: String, @PathParam("path") path: String): Any {
        val issue = pathIssue(id)
        val resource = ServiceLocator.getBeans(PluginResource::class.java).firstOrNull { it.path == path } ?: throw NotFoundException()
        @Suppress("UNCHECKED_CAST")
        return (resource as PluginResource<Issue>)(issue.entity.asIssue)
    }

    /** Adds time spent on an issue the user may update, in a project that tracks time: `{"duration": {"minutes": 120}, "date": <ms, now if left out>}`. */
    @POST
    @Path("{id}/timeTracking/workItems")
    @Consumes(JSON)
    @Produces(JSON)
    fun addWorkItem(@PathParam("id") id: String, body: String): String {
        val issue = pathIssue(id)
        val user = loggedInUser.toXd<XdUser>()
        if (!issue.isAccessible(Operation.UPDATE, user)) throw ForbiddenException("No permission to update ${issue.idReadable}")
        if (!issue.project.getTimeTrackingSettings().enabled) throw BadRequestException("${issue.project.shortName} does not track time")
        val json = readBody(body)
        val spent = json["duration"]?.get("minutes")?.takeIf { it.isInt && it.asInt() > 0 }?.asInt() ?: throw BadRequestException("duration (minutes) expected")
        val item = XdWorkItem.new { this.issue = issue; author = user; date = json["date"]?.asLong() ?: System.currentTimeMillis(); minutes = spent }
        return write(mapOf("id" to item.entity.toIdString(), "date" to item.date, "duration" to mapOf("minutes" to item.minutes)), null)
    }

    /** Reports an issue: `{"project": {"shortName": "DEMO"}, "summary": ..., "description": ..., "customFields": [{"name": "State", "value": {"name": "Open"}}]}`. */
    @POST
    @Consumes(JSON)
    @Produces(JSON)
    fun create(body: String, @QueryParam("fields") fields: String?): String {
        val json = readBody(body)
        val user = loggedInUser.toXd<XdUser>()
        val projectNode = json["project"] ?: throw BadRequestException("project is required")
        val project = projectNode["id"]?.asText()?.findEntityById()?.takeIf { it.type == XdProject.entityType }?.toXd<XdProject>()
            ?: projectNode["shortName"]?.asText()?.let { XdProject.findByShortName(it) } ?: throw BadRequestException("Unknown project")
        if (!user.hasPermissionInProject(Permission.CREATE_ISSUE, project)) throw ForbiddenException("No permission to create issues in ${project.shortName}")
        val summary = json["summary"]?.asText()?.takeIf { it.isNotBlank() } ?: throw BadRequestException("summary is required")
        val issue = XdIssue.new {
            this.project = project
            this.summary = summary
            description = json["description"]?.asText()
        }
        // Fields are matched by name alone and any $type is ignored, whereas the YouTrack REST API
        // expects each custom field of a new issue to carry its $type.
        json["customFields"]?.forEach { field ->
            val name = field["name"]?.asText() ?: throw BadRequestException("Custom field name expected")
            val projectField = XdCustomFieldPrototype.all().asSequence().firstOrNull { it.name.equals(name, true) || it.presentation.equals(name, true) }
                ?.getProjectCustomField(project) ?: throw BadRequestException("$name is not a field of ${project.shortName}")
            val value = field["value"]
            val text = value?.let { it["name"] ?: it["login"] ?: it }?.takeIf { !it.isNull }?.asText()
            if (text == null) projectField.prototype.setValue(issue, null)
            else if (projectField.prototype.type.parse(text, projectField.entity) != null) projectField.setValueString(issue, text)
            else throw BadRequestException("$text is no value of $name")
        }
        issue.satisfyConditions()
        issue.report(user)
        return write(IssueData(issue), fields)
    }
}

@Path("commands")
class CommandsResource {
    /** Applies `{"query": "<command>", "issues": [{"idReadable": "DEMO-1"}, ...]}` to the issues, as the user. */
    @POST
    @Consumes(JSON)
    @Produces(JSON)
    fun apply(body: String): String {
        val json = readBody(body)
        // Only query and issues are read here. The YouTrack commands API also takes comment and
        // silent, which this stub ignores.
        val command = json["query"]?.asText() ?: throw BadRequestException("query (the command) is required")
        val byReadableId = lazy { XdIssue.all().asSequence().associateBy { it.idReadable.lowercase() } }
        val issues = json["issues"]?.map { findIssue(it, byReadableId) }?.takeIf { it.isNotEmpty() } ?: throw BadRequestException("issues are required")
        val user = loggedInUser.toXd<XdUser>()
        issues.firstOrNull { !it.isAccessible(Operation.READ, user) }?.let { throw ForbiddenException("No permission to read ${it.idReadable}") }
        val entities: List<Entity> = issues.map { it.entity }
        try {
            val executors = CommandService.parse(command, entities)
            // the tracker's own fields need the issues to be updatable; the plug-in's fields check their own permissions
            if (executors.any { it is HostCommandExecutor }) issues.firstOrNull { !it.isAccessible(Operation.UPDATE, user) }?.let { throw ForbiddenException("No permission to update ${it.idReadable}") }
            for (issue in entities) executors.forEach { it.execute(issue) }
            return write(mapOf("query" to command, "issues" to issues.map { it.idReadable }, "commands" to executors.map { it.presentation }), null)
        } catch (e: CommandException) {
            throw if (e.forbidden) ForbiddenException(e.message) else BadRequestException(e.message)
        }
    }
}
