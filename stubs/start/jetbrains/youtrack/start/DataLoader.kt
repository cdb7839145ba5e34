// Stand-in for the YouTrack tracker: loads the host's data (users, groups, roles, fields, projects, issues, saved queries) from plain JSON.
package jetbrains.youtrack.start

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.user.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdEnumBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStateBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.persistence.fields.XdVersionBundle
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.charisma.service.userService
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdRole
import jetbrains.youtrack.persistent.XdRoleGrant
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import java.io.File

/**
 * The data file: `roles` (name to permission names), `users` (login, fullName, superUser), `groups` (name, users),
 * `fields` (name, type such as "state[1]", "enum[1]", "version[1]", "version[*]", "user[1]", "period", "integer", "date", "date and time";
 * values with name, resolved, archived, releaseDate; for user fields the logins; emptyText, the empty value's name; a date's value as "2026-12-01"), `projects` (shortName, name, archived, fields,
 * grants of a role to a group, timeTracking: the estimate and spentTime fields of its enabled time tracking), `grants` (global ones, of a role to a group), `issues` (project, summary, reporter, fields by name, parent as PROJECT-N) and
 * `savedQueries` (name, query, owner). Issues are numbered in the order given.
 */
object DataLoader {
    fun load(file: File) = transientEntityStore.transactional {
        val data = ObjectMapper().readTree(file)
        val roles = data["roles"].fields().asSequence().associate { (name, permissions) ->
            name to XdRole.new { this.name = name; permissionNames = permissions.joinToString(",") { it.asText() } }
        }
        val logins = data["users"].associate { node ->
            val login = node["login"].asText()
            val init: XdUser.() -> Unit = { this.login = login; fullName = node.text("fullName") ?: login }
            login to if (node.path("superUser").asBoolean()) XdSuperUser.new(init) else XdUser.new(init)
        }
        val groups = data["groups"].associate { node ->
            node["name"].asText() to XdUserGroup.new {
                name = node["name"].asText()
                node["users"].forEach { users.add(logins.getValue(it.asText())) }
            }
        }
        data.path("grants").forEach { grant ->
            XdRoleGrant.new { group = groups.getValue(grant["group"].asText()); role = roles.getValue(grant["role"].asText()) }
        }
        val fields = data["fields"].associate { node -> node["name"].asText() to node }
        val prototypes = fields.mapValues { (name, node) -> XdCustomFieldPrototype.new { this.name = name; typeName = node["type"].asText() } }
        val projects = data["projects"].associate { node ->
            node["shortName"].asText() to XdProject.new {
                val project = this
                shortName = node["shortName"].asText()
                name = node.text("name") ?: shortName
                archived = node.path("archived").asBoolean()
                node.path("grants").forEach { grant ->
                    XdRoleGrant.new { group = groups.getValue(grant["group"].asText()); role = roles.getValue(grant["role"].asText()); this.project = project }
                }
                node.path("fields").forEach { attach(this, prototypes.getValue(it.asText()), fields.getValue(it.asText()), logins) }
                node.get("timeTracking")?.let { settings ->
                    timeTrackingSettings = XdTimeTrackingSettings.new {
                        enabled = true
                        estimate = settings.text("estimate")?.let { prototypes.getValue(it) }
                        spentTime = settings.text("spentTime")?.let { prototypes.getValue(it) }
                    }
                }
            }
        }
        data.path("issues").forEach { node ->
            val project = projects.getValue(node["project"].asText())
            val issue = XdIssue.new { this.project = project; summary = node.text("summary"); description = node.text("description") }
            issue.report(logins.getValue(node["reporter"].asText()))
            node.path("fields").fields().forEach { (name, value) ->
                val prototype = prototypes.getValue(name)
                val field = prototype.getProjectCustomField(project) ?: throw IllegalArgumentException("$name is not a field of ${project.shortName}")
                prototype.setValue(issue, value(field, value, logins))
            }
            node.text("parent")?.let { parent ->
                val parentIssue = XdIssue.all().asSequence().first { it.idReadable == parent }
                issueLinkTypeAux.subtask.toXd<XdIssueLinkPrototype>().link(parentIssue, issue)
            }
        }
        data.path("savedQueries").forEach { node ->
            XdSavedQuery.new { name = node["name"].asText(); query = node.text("query"); owner = logins.getValue(node["owner"].asText()) }
        }
        logins.values.forEach { userService.register(it.entity) }
    }

    /** Attaches a field to a project, with a bundle of the field's values for bundle types. */
    private fun attach(project: XdProject, prototype: XdCustomFieldPrototype, node: JsonNode, users: Map<String, XdUser>) {
        val type = node["type"].asText()
        val bundle: XdFieldBundle<*>? = when (type.substringBefore("[")) {
            "state" -> XdStateBundle.new()
            "enum" -> XdEnumBundle.new()
            "version" -> XdVersionBundle.new()
            "user" -> {
                XdUserProjectCustomField.new {
                    this.project = project; this.prototype = prototype; canBeEmpty = true
                    bundle = XdUsersBundle.new { name = prototype.name; node.path("values").forEach { individuals.add(users.getValue(it.asText())) } }
                }
                return
            }
            else -> null
        }
        if (bundle == null) {
            XdProjectCustomField.new { this.project = project; this.prototype = prototype; canBeEmpty = true }
            return
        }
        bundle.name = "${project.shortName}: ${prototype.name}"
        node.path("values").forEach { value ->
            val element = bundle.createElement(value["name"].asText())
            if (element is XdState) element.resolved = value.path("resolved").asBoolean()
            if (element is XdProjectVersion) {
                element.archived = value.path("archived").asBoolean()
                element.releaseDate = value.path("releaseDate").takeIf { it.isNumber }?.asLong()
                element.released = element.releaseDate != null
            }
        }
        XdBundleProjectCustomField.new {
            this.project = project; this.prototype = prototype; this.bundle = bundle; canBeEmpty = true
            emptyFieldText = node.text("emptyText") ?: "No ${prototype.name}"
        }
    }

    /** The value to set: a bundle element (or several, for a list) by name, a user by login, a plain number, or a value read by the field's type (a date). */
    private fun value(field: XdProjectCustomField, value: JsonNode, users: Map<String, XdUser>): Any? = when {
        value.isArray -> value.map { value(field, it, users) }
        value.isNumber -> value.asInt()
        field is XdUserProjectCustomField -> users.getValue(value.asText())
        field is XdBundleProjectCustomField -> field.bundle.findElement(value.asText()) as XdEntity?
                ?: throw IllegalArgumentException("No value ${value.asText()} of ${field.prototype.name}")
        else -> field.prototype.type.parse(value.asText(), field.entity) ?: value.asText()
    }

    private fun JsonNode.text(name: String): String? = get(name)?.takeIf { !it.isNull }?.asText()
}
