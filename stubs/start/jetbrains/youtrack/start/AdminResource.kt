// Stand-in for the YouTrack tracker: its administration's changes (fields and values, projects, issues, users, groups, the server's language) as plain REST calls of the super-user.
package jetbrains.youtrack.start

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener
import jetbrains.charisma.customfields.complex.common.SingleToMultipleConverterCheckers
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.keyword.findEntityById
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.CustomFieldMultiProjectReplaceHandler
import jetbrains.charisma.persistence.customfields.CustomFieldUsagesAnalyzer
import jetbrains.charisma.persistence.security.UserGroupMergeHandler
import jetbrains.charisma.persistent.IssueCopyHandler
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectUsagesAnalyzer
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.charisma.service.userService
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.json.GapJson
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import java.util.Locale
import javax.ws.rs.BadRequestException
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

/** The super-user's calls; each makes the change through the model and flushes it, so that listeners run as the tracker runs them. */
@Path("admin")
@Produces("application/json")
class AdminResource {
    private fun <T> admin(block: () -> T): T {
        if (!security.isSuperUser(loggedInUser)) throw ForbiddenException("Only an administrator may do this")
        return block()
    }

    private fun <T> change(body: String? = null, block: (JsonNode) -> T): String = admin {
        val result = block(runCatching { GapJson.mapper.readTree(body ?: "{}") }.getOrNull() ?: throw BadRequestException("JSON body expected"))
        flush()
        GapJson.mapper.writeValueAsString(mapOf("id" to result.takeIf { it !is Unit }))
    }

    private fun flush() = transientEntityStore.threadSession!!.flush()
    private fun <T> beans(type: Class<T>) = ServiceLocator.getBeans(type)
    private fun field(name: String) = XdCustomFieldPrototype.findByName(name) ?: throw NotFoundException("No field $name")
    private fun project(shortName: String) = XdProject.findByShortName(shortName) ?: throw NotFoundException("No project $shortName")
    private fun user(login: String) = XdUser.all().asSequence().firstOrNull { it.login == login } ?: throw NotFoundException("No user $login")
    private fun group(name: String) = XdUserGroup.all().asSequence().firstOrNull { it.name == name } ?: throw NotFoundException("No group $name")
    private fun issue(id: String) = id.findEntityById()?.takeIf { it.type == XdIssue.entityType }?.toXd<XdIssue>() ?: throw NotFoundException("No issue $id")
    private fun bundle(field: String, project: String) =
        field(field).getProjectCustomField(project(project))?.bundle as? XdFieldBundle<*> ?: throw NotFoundException("$field has no values in $project")
    private fun value(field: String, project: String, name: String) = bundle(field, project).findElement(name) ?: throw NotFoundException("No value $name")

    /** The field's id. */
    @GET @Path("fields/{field}")
    fun getField(@PathParam("field") name: String) = change { field(name).entity.toIdString() }

    /** A new field `{"name": ..., "type": "enum[1]"}`. */
    @POST @Path("fields")
    fun newField(body: String) = change(body) { json -> XdCustomFieldPrototype.new { name = json["name"].asText(); typeName = json["type"].asText() }.entity.toIdString() }

    /** Makes a single-value field multi-value, if the checkers allow it. */
    @POST @Path("fields/{field}/multiValue")
    fun toMultiValue(@PathParam("field") name: String) = change {
        val field = field(name)
        beans(SingleToMultipleConverterCheckers.AssertChecker::class.java).forEach { it.assertCanConvert(field.entity) }
        field.typeName = field.typeName.replace("[1]", "[*]")
    }

    /** Replaces the field by another `{"with": name}` everywhere, or only in some projects (`"projects": [short names]`), telling the replace listeners or handlers. */
    @POST @Path("fields/{field}/replace")
    fun replaceField(@PathParam("field") name: String, body: String) = change(body) { json ->
        val from = field(name).entity
        val to = field(json["with"].asText()).entity
        val projects = json["projects"]?.map { project(it.asText()).entity }
        if (projects == null) beans(CustomFieldPrototypeReplaceListener::class.java).forEach { it.replace(from, to) }
        else beans(CustomFieldMultiProjectReplaceHandler::class.java).forEach { it.handleReplace(from, to, projects) }
    }

    /** What uses the field, as the usage analyzers find it (`?fields=` as for entities). */
    @GET @Path("fields/{field}/usages")
    fun fieldUsages(@PathParam("field") name: String) = admin {
        val field = XodusDatabase.wrap(CustomField::class.java, field(name).entity)
        beans(CustomFieldUsagesAnalyzer::class.java).flatMap { it.getUsages(field) }.filter { it.canAccess() }
    }

    /** The project's id (a project with no issues yet can't be found through /api/issues). */
    @GET @Path("projects/{project}")
    fun getProject(@PathParam("project") shortName: String) = change { project(shortName).entity.toIdString() }

    /** What uses the project, as the usage analyzers find it. */
    @GET @Path("projects/{project}/usages")
    fun projectUsages(@PathParam("project") shortName: String) = admin {
        val project = XodusDatabase.wrap(Project::class.java, project(shortName).entity)
        beans(ProjectUsagesAnalyzer::class.java).flatMap { it.getUsages(project) }.filter { it.canAccess() }
    }

    /** Switches the server's language `{"locale": "de"}`: the translators run in their ordinal order within this one transaction. */
    @POST @Path("locale")
    fun switchLocale(body: String) = change(body) { json ->
        val from = localizer.serverLocale
        localizer.serverLocale = Locale.forLanguageTag(json["locale"].asText())
        beans(ITranslator::class.java).sortedBy { it.ordinal }.forEach { it.toLocale(from, localizer.serverLocale) }
    }

    /** A new value `{"name": ...}` of the field in the project. */
    @POST @Path("fields/{field}/{project}/values")
    fun newValue(@PathParam("field") field: String, @PathParam("project") project: String, body: String) =
        change(body) { json -> bundle(field, project).createElement(json["name"].asText()).entity.toIdString() }

    /** The value's id. */
    @GET @Path("fields/{field}/{project}/values/{value}")
    fun getValue(@PathParam("field") field: String, @PathParam("project") project: String, @PathParam("value") name: String) =
        change { value(field, project, name).entity.toIdString() }

    /** Renames (`{"name": ...}`) or archives (`{"archived": true}`, versions) a value of the field in the project. */
    @POST @Path("fields/{field}/{project}/values/{value}")
    fun editValue(@PathParam("field") field: String, @PathParam("project") project: String, @PathParam("value") name: String, body: String) = change(body) { json ->
        val value = value(field, project, name)
        json["name"]?.let { value.name = it.asText() }
        json["archived"]?.let { (value as XdProjectVersion).archived = it.asBoolean() }
    }

    /** Deletes a value of the field in the project, telling the remove handlers. */
    @DELETE @Path("fields/{field}/{project}/values/{value}")
    fun deleteValue(@PathParam("field") field: String, @PathParam("project") project: String, @PathParam("value") name: String) = change {
        val bundle = bundle(field, project)
        val value = value(field, project, name) as XdField
        bundle.children.remove(value)
        beans(RemoveFieldHandler::class.java).forEach { it.handleFieldRemove(value, bundle) }
        value.delete()
    }

    /** Changes the project's short name `{"shortName": ...}`. */
    @POST @Path("projects/{project}")
    fun editProject(@PathParam("project") project: String, body: String) = change(body) { json -> project(project).shortName = json["shortName"].asText() }

    /** Moves the issue to another project `{"project": "SHORT"}`: it gets that project's next number. */
    @POST @Path("issues/{issue}/move")
    fun moveIssue(@PathParam("issue") id: String, body: String) = change(body) { json ->
        val issue = issue(id)
        issue.project = project(json["project"].asText()).also { it.lastIssueNumber += 1 }
        issue.numberInProject = issue.project.lastIssueNumber
    }

    /** Clones the issue (its summary, description and field values), telling the copy handlers; the clone's id. */
    @POST @Path("issues/{issue}/clone")
    fun cloneIssue(@PathParam("issue") id: String) = change {
        val issue = issue(id)
        val clone = XdIssue.new { project = issue.project; summary = issue.summary; description = issue.description }
        XdCustomFieldPrototype.all().asSequence().filter { it.getProjectCustomField(issue.project) != null }.forEach { it.setValue(clone, it.getValue(issue)) }
        clone.report(loggedInUser.toXd())
        beans(IssueCopyHandler::class.java).forEach { it.handle(issue.entity, clone.entity) }
        clone.entity.toIdString()
    }

    /** Registers a new user `{"login": ...}`. */
    @POST @Path("users")
    fun newUser(body: String) = change(body) { json ->
        XdUser.new { login = json["login"].asText() }.also { userService.register(it.entity) }.entity.toIdString()
    }

    /** Changes the user's login `{"login": ...}`, or bans or unbans the user `{"banned": true}`. */
    @POST @Path("users/{login}")
    fun editUser(@PathParam("login") login: String, body: String) = change(body) { json ->
        val user = user(login)
        json["login"]?.let { user.login = it.asText() }
        json["banned"]?.let { user.banned = it.asBoolean() }
    }

    /** Merges the user into another `{"into": login}`: the handlers move its things (each handler's changes saved before the next), its saved queries go too, then it is deleted. */
    @POST @Path("users/{login}/merge")
    fun mergeUser(@PathParam("login") login: String, body: String) = change(body) { json ->
        val from = user(login)
        val into = user(json["into"].asText())
        beans(UserMergeHandler::class.java).forEach { it.userMerged(from.entity, into.entity); flush() }
        XdSavedQuery.all().asSequence().filter { it.owner == from }.forEach { it.owner = into }
        from.delete()
    }

    /** Deletes the user; the handlers give its things to the successor, and so do its saved queries. */
    @DELETE @Path("users/{login}")
    fun deleteUser(@PathParam("login") login: String, @QueryParam("successor") successor: String) = change {
        val deleted = user(login)
        val next = user(successor)
        beans(UserMergeHandler::class.java).forEach { it.userDeleted(deleted.entity, next.entity); flush() }
        XdSavedQuery.all().asSequence().filter { it.owner == deleted }.forEach { it.owner = next }
        deleted.delete()
    }

    /** Merges the group into another `{"into": name}`: its members move, the handlers move its uses, then it is deleted. */
    @POST @Path("groups/{name}/merge")
    fun mergeGroup(@PathParam("name") name: String, body: String) = change(body) { json ->
        val from = group(name)
        val into = group(json["into"].asText())
        from.users.asSequence().toList().forEach { into.users.add(it) }
        beans(UserGroupMergeHandler::class.java).forEach { it.handleMerge(from.entity, into.entity) }
        from.delete()
    }

    /** A new group `{"name": ...}`. */
    @POST @Path("groups")
    fun newGroup(body: String) = change(body) { json -> XdUserGroup.new { name = json["name"].asText() }.entity.toIdString() }

    /** Deletes the group; the handlers give its uses to the successor. */
    @DELETE @Path("groups/{name}")
    fun deleteGroup(@PathParam("name") name: String, @QueryParam("successor") successor: String) = change {
        val deleted = group(name)
        beans(UserGroupMergeHandler::class.java).forEach { it.groupDeleted(deleted.entity, group(successor).entity) }
        deleted.delete()
    }
}
