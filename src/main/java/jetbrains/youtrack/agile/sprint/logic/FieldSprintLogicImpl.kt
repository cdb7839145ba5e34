/*
 * Maps an agile board's sprints to values of one custom field. A sprint holds the issues of the
 * board's projects whose field value is the bundle element named like the sprint. It also holds
 * issues with no value at all when the field can be empty and the sprint is named like the field's
 * empty-value text. getMatchingValue turns a sprint name into one (project, value) pair per
 * project. The query, single-issue match, add and remove paths all build on those pairs, and the
 * query part itself comes from QuerySprintLogic.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.main.isEmpty
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.None
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.toList

/**
 * valuePrototype defaults to the board's sprintSyncField and throws if that is null; the query
 * defaults to the board's explicit query, or an empty string when there is none.
 */
class FieldSprintLogicImpl(agile: XdAgile, val valuePrototype: XdCustomFieldPrototype = agile.sprintSyncField!!,
                           query: String = agile.explicitQuery ?: "")
    : QuerySprintLogic(agile, query) {

    override fun getIssuesIgnoreQuery(sprint: XdSprint): XdQuery<XdIssue> {
        val values = getValues(agile.projects.toList(), sprint)
        // When no board project yields a pair, there is nothing to OR together, so an empty query
        // is returned without building a node.
        if (values.isEmpty()) return emptyQuery(XdIssue)

        return query(XdIssue, getValueNode(values, valuePrototype.id))
    }

    private fun getValues(projects: List<XdProject>, sprint: XdSprint): List<Pair<XdProject, XdField?>> {
        val valueName = sprint.name
        return projects
                .mapNotNull { getMatchingValue(valueName, it) }
    }

    /**
     * Returns null when the project's field is not bundle-typed, or when the name is neither a
     * bundle element nor the empty-value text. For example, sprint "3.1" with "3.1" in project A's
     * bundle gives (A, element). In project B, where the field can be empty and its empty-value
     * text is the sprint's name, it gives (B, null).
     */
    private fun getMatchingValue(valueName: String, project: XdProject): Pair<XdProject, XdField?>? {
        val projectField = valuePrototype.getProjectCustomField(project)
        if (projectField !is XdBundleProjectCustomField) {
            return null
        }
        val bundle = projectField.bundle
        val value = bundle.findElement(valueName)
        when {
            value != null -> return project to value
            projectField.canBeEmpty && valueName == projectField.nullValueText -> return project to null
        }
        return null
    }

    /**
     * Folds from None, so pairs for A and B become (None or (project A and value)) or (project B
     * and value), one issue matching if any pair matches.
     */
    private fun getValueNode(value: List<Pair<XdProject, XdField?>>, prototypeId: String) =
            value.fold(None as NodeBase) { viewed, (project, value) ->
                viewed or getProjectWithValueNode(prototypeId, project to value)
            }

    override fun matchesIssueIgnoreQuery(sprint: XdSprint, issue: XdIssue): Boolean {
        val issueProject = issue.project
        if (issueProject !in agile.projects) {
            return false
        }
        val matchingValue = getMatchingValue(sprint.name, issueProject) ?: return false
        val fieldValue = matchingValue.second
        val issueValues = valuePrototype.getValues(issue)
        // A null value marks the empty-value sprint, so only an issue with no field values belongs
        // to it.
        if (fieldValue == null) {
            return issueValues.isEmpty()
        } else {
            return fieldValue in issueValues
        }
    }

    override fun tweakAddedIssue(sprint: XdSprint, issue: XdIssue) {
        val field = valuePrototype.getProjectCustomField(issue.project)
                ?: throw LogicException(localizer.localizedMsg("QuerySprintLogicImpl.Can_t_add_issue_to_sprint_as_this_priject_doens_t_have_dprint_custom_field"))

        val sprintName = sprint.name
        val matchingValue = getMatchingValue(sprintName, issue.project)
        // An existing match wins, even a null one, which later clears the field. Otherwise a
        // bundle field the board owner may update gets a new element named after the sprint; any
        // other case throws.
        val value = if (matchingValue != null) matchingValue.second
                else if (field !is XdBundleProjectCustomField || !field.bundle.isAccessible(Operation.UPDATE, agile.owner))
                    throw LogicException(localizer.localizedMsg("QuerySprintLogicImpl.Can_t_add_issue_to_sprint_as_value_is_not_present_in_this_project"))
                else
                    field.bundle.createElement(sprintName)
        // Multi-value fields keep their other values and gain this one; a null value, or a
        // single-value field, replaces whatever was set.
        if (valuePrototype.type.isMultiValue && value != null) {
            valuePrototype.addValue(issue, value)
        } else {
            valuePrototype.setValue(issue, value)
        }
        super.tweakAddedIssue(sprint, issue)
    }

    override fun getIssueSprintsIgnoreQuery(issue: XdIssue): XdQuery<XdSprint> {
        if (issue.project !in agile.projects) return emptyQuery(XdSprint)

        // Each value name is looked up as a sprint on this board; names without a sprint are
        // dropped.
        val sprints = valuePrototype.getValues(issue)
                .mapNotNull { agile.findSprint(it.name) }
        if (sprints.isNotEmpty()) {
            return queryOf(XdSprint, *sprints.toTypedArray())
        }
        // The empty-value sprint is tried only when the issue has no values at all; values that
        // match no sprint give an empty result.
        val emptyVersionSprint = if (valuePrototype.getValues(issue).isEmpty()) getEmptyVersionSprintIgnoreQuery(issue) else null
        emptyVersionSprint?.let {
            return queryOf(XdSprint, it)
        }
        return emptyQuery(XdSprint)
    }

    fun getEmptyVersionSprintIgnoreQuery(issue: XdIssue): XdSprint? {
        val projectField = valuePrototype.getProjectCustomField(issue.project) ?: return null
        return agile.findSprint(projectField.nullValueText ?: "")
    }

    /**
     * Returns null when removal went through or the sprint maps to no value in this project, and a
     * message string otherwise.
     */
    override fun doRemoveIssue(sprint: XdSprint, issue: XdIssue): String? {
        val matchingValue = getMatchingValue(sprint.name, issue.project) ?: return null
        val value = matchingValue.second
                ?: return localizer.localizedMsg("FieldSprintLogicImpl.You_can_t_move_this_card_to_the_backlog_The_empty_field_value_sprint_automatically_shows_all_issues_for_which_the_custom_field_name_field_is_empty",
                        sprint.name, valuePrototype.name)
        valuePrototype.removeValue(issue, value)
        // Checked after the value is already removed: a field that cannot be empty, or is missing
        // in the project, and is left with no values yields a message.
        if (valuePrototype.getProjectCustomField(issue.project)?.canBeEmpty != true && valuePrototype.getValues(issue).isEmpty()) {
            return localizer.localizedMsg("FieldSprintLogicImpl.You_can_t_move_this_card_to_the_baclkog_The_value_for_the_custom_field_name_field_automatically_assigns_this_issue_to_the_corresponding_sprint",
                    valuePrototype.presentation)
        }
        return null
    }

    override fun getIssues(context: IContext): XdQuery<XdIssue> {
        val issues = getUnsecuredQueryResult(agile.projects, context)
        // Removes from the board's query result the issues that the field type's filterIssues
        // selects for a null value.
        return issues.exclude(valuePrototype.type
                .filterIssues(issues.entityIterable, valuePrototype.entity, null).asQuery(XdIssue))
    }

    /**
     * A null value becomes a LinkEqual against a null entity, which is how the empty-value sprint
     * is matched in queries.
     */
    private fun getProjectWithValueNode(prototypeId: String, projectAndValue: Pair<XdProject, XdField?>) =
            ((XdIssue::project eq projectAndValue.first) and LinkEqual(prototypeId, projectAndValue.second?.entity))

    /**
     * Moving an issue between sprints needs the same permission as writing the sync field.
     */
    override fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean {
        val permission = valuePrototype.writePermission
        val operation = permission.operation
        return issue.isAccessible(operation, user)
    }

    /**
     * Implicit boards are moved either to the no-sprints scheme or to a changed sync field.
     * Explicit boards are moved to the no-sprints explicit scheme or to explicit links, using this
     * field and query.
     */
    override fun migrate(agile: XdAgile) {
        if (!agile.isExplicit) {
            if (agile.disableSprints) {
                ChangeAgileSettingsUtil.migrateAgileToNoSprintsImplicitScheme(agile)
            } else if (agile.sprintSyncField != valuePrototype) {
                ChangeAgileSettingsUtil.changeSprintSyncField(agile)
            }
        } else {
            if (agile.disableSprints) {
                ChangeAgileSettingsUtil.migrateAgileToNoSprintsExplicitScheme(agile, valuePrototype, query)
            } else {
                ChangeAgileSettingsUtil.migrateAgileFromQueryToExplicitLink(agile, valuePrototype, query)
            }
        }
    }
}
