/*
 * Maps issues to swimlanes and moves them between swimlanes when the swimlanes are values of a
 * custom field backed by a field bundle or a users bundle. getSwimlaneId reads the issue's field
 * value to pick a swimlane. addIssueToSwimlane writes a swimlane's value into the issue, going
 * through the project's state machine for that field when one exists. makeOrphan moves the issue
 * to a value that no swimlane uses, and getMakeOrphanMessage runs the same checks in advance to
 * explain why orphaning is blocked. Both orphan paths rely on getUnusedValuesForProject, and
 * createFilterNode builds a query node that matches issues by a value name.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.cell.stateMachineProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

open class BundleFieldSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) : AttributeBasedSettingsLogic(settings) {
    /**
     * Returns null when orphaning is allowed or the field is not attached to the issue's project;
     * otherwise it returns a localized reason. Checks run in order: issue update access, field
     * update access, state machine reachability, then getUsedValuesMessage.
     */
    override fun getMakeOrphanMessage(issue: XdIssue): String? {
        settings.field?.getProjectCustomField(issue.project)?.let { projectFieldForIssue ->
            if (issue.isAccessible(Operation.UPDATE)) {
                if (!projectFieldForIssue.isAccessibleInIssue(Operation.UPDATE, issue)) {
                    val issueCurrentValue = projectFieldForIssue.getValueString(issue)
                    val attributeValue = settings.values.query(eq(XdAttributeValue::name, issueCurrentValue))
                    // The field-permission block applies only when the issue's current value
                    // string equals the name of a configured swimlane value.
                    if (attributeValue.isNotEmpty) {
                        return localizer.localizedMsg("AttributeBasedSwimlaneSettings.The_board_settings_do_not_let_you_add_cards_to_the_board_You_don_t_have_permission_to_update_the_{0}_field_that_defines_the_swimlanes_on_the_board", settings.field?.presentation)
                    }
                }

                // With a state machine, orphaning depends only on whether some unused value is
                // reachable, and returning null skips getUsedValuesMessage.
                if (stateMachineProvider.hasStateMachine(issue.project.entity, settings.field?.entity)) {
                    val unusedValueForStateMachineOrphan = tryFindOrphanValueForStateMachine(issue)
                    if(unusedValueForStateMachineOrphan == null){
                        return localizer.localizedMsg("AttributeBasedSwimlaneSettings.The_board_settings_do_not_let_you_add_cards_to_the_orphans_swimlane_All_of_the_available_states_that_are_defined_by_the_{0}_workflow_are_used_as_swimlanes_on_the_board_or_there_are_no_events_that_transition_issues_to_an_unused_state_Add_the_card_to_a_swimlane" ,
                            stateMachineProvider.getStateMachineName(issue.project.entity, settings.field?.entity))
                    } else {
                        return null
                    }

                }
                return getUsedValuesMessage(projectFieldForIssue, issue)
            } else {
                // Lacking update access to the issue itself wins over every other reason.
                return Localization.cantEditField(issue.idReadable)
            }
        }
        return null
    }

    /**
     * Returns the first unused bundle element that the state machine has an event for. It returns
     * null when there are no unused values, no field, or a bundle that is not an XdFieldBundle
     * (users bundles included).
     */
    private fun tryFindOrphanValueForStateMachine(issue: XdIssue) : XdEntity? {
        val unusedValues = getUnusedValuesForProject(issue.project)
        if(unusedValues.isEmpty()){
            return null
        }

        val field = settings.field ?: return null
        field.getProjectCustomField(issue.project)?.bundle?.let {
            val fields = (it as? XdFieldBundle)?.run {
                // Names that findElement cannot resolve are dropped rather than failing.
                unusedValues.mapNotNull { findElement(it) as XdField? }
            }

            // first unused value that the state machine can move the issue to
            return fields?.firstOrNull { stateMachineProvider.getStateMachineEventToMove(issue.entity, field.entity, it.entity) != null }
        }

        return null
    }

    /**
     * Lists the bundle's value names minus the swimlane values, keeping bundle order. For example,
     * a bundle {Open, In Progress, Done} with swimlanes [Open, Done] gives [In Progress]. For a
     * users bundle, the names are logins of non-banned users. Any other bundle type, or no project
     * field, gives an empty list.
     */
    protected fun getUnusedValuesForProject(project: XdProject): List<String> {
        val projectCustomField: XdProjectCustomField? = settings.field?.getProjectCustomField(project)
        if(projectCustomField != null) {
            val bundle = projectCustomField.bundle
            if (bundle != null) {
                return if (bundle is XdUsersBundle) {
                    val users = bundle.allUsers.query(ne(XdUser::banned, true)).asIterable().map { it.login }
                    users - settings.stringValues
                } else if (bundle is XdFieldBundle) {
                    val elementsInBundle = bundle.children.asIterable().map { it.name }
                    elementsInBundle - settings.stringValues
                } else {
                    listOf()
                }
            }
        }
        return listOf()
    }

    /**
     * The issue's value is tested against settings.values in iteration order, so the first
     * matching value decides the swimlane. Returns NO_SWIMLANE_ID when the settings are disabled
     * or nothing matches.
     */
    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long {
        if (!settings.enabled) {
            return XdSwimlaneSettings.NO_SWIMLANE_ID
        }

        val issueValue = settings.field?.getValue(issue)
        return settings.values.asIterable().firstOrNull { it.matches(issueValue) }?.entityId?.localId ?: XdSwimlaneSettings.NO_SWIMLANE_ID
    }

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        // The permission check runs before any value lookup, so a caller without rights fails even
        // for a no-op move.
        assertCanUpdateField(settings, issue)

        settings.field.let { xdProjectCustomField ->
            if (xdProjectCustomField?.getProjectCustomField(issue.project) != null) {
                val attrValue = getAttributeValueById(swimlaneId)
                // The swimlane value is resolved to this project's entity, because the same name
                // can be a different bundle element in each project.
                val localizedValue = attrValue.getValueForProject(issue.project) as XdEntity?

                if (localizedValue != null) {
                    val oldValue = xdProjectCustomField.getValue(issue)
                    // Leaves the issue untouched when it already holds the target value, so no
                    // state machine event is fired.
                    if (oldValue == localizedValue)
                        return

                    // When a state machine governs the field, the value is never set directly: it
                    // must be reachable by an event, or a LogicException names the current state
                    // and the target.
                    if (stateMachineProvider.hasStateMachine(issue.project.entity, xdProjectCustomField.entity)) {
                        val eventToMove = stateMachineProvider.getStateMachineEventToMove(issue.entity, xdProjectCustomField.entity, localizedValue.entity)
                        if (eventToMove == null) {
                            throw LogicException(
                                    localizer.localizedMsg("IssueExt.No_matching_events_found_to_transit_from_{0}_to_{1}",
                                            stateMachineProvider.getLocalizedState(issue.entity, xdProjectCustomField.entity), (localizedValue as? XdField)?.name)
                            )
                        }
                        stateMachineProvider.setValueWithStateMachine(issue.entity, xdProjectCustomField.entity, listOf(localizedValue.entity))

                    } else {
                        xdProjectCustomField.setValue(issue, localizedValue)
                    }

                } else {
                    // Thrown when the swimlane value has no counterpart in the issue's project.
                    throw BadRequestException(localizer.localizedMsgInServerLocale("AttributeSwimlaneRow.Can_t_set_value", attrValue.name, issue.idReadable))
                }

            }
        }

    }

    /**
     * Acts only when the issue currently holds a swimlane value; issues already on an unused value
     * are left alone.
     */
    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        val field = settings.field ?: return
        val xdProjectCustomField = field.getProjectCustomField(issue.project)

        xdProjectCustomField ?: return

        if (xdProjectCustomField.getValueString(issue) in settings.stringValues) {
            if (stateMachineProvider.hasStateMachine(issue.project.entity, field.entity)) {
                val unusedValueForStateMachineOrphan = tryFindOrphanValueForStateMachine(issue)

                stateMachineProvider.setValueWithStateMachine(
                        issue.entity,
                        field.entity,
                        listOf(unusedValueForStateMachineOrphan?.entity))
            } else {
                // Without a state machine, the replacement value comes from
                // settings.getUnusedValue for the issue's project.
                field.setValue(issue, settings.getUnusedValue(issue.project))
            }

        }
    }

    /**
     * Requires settings.field to be set. Single-user fields match by a link to the user that
     * UserImpl.findUser returns for the value name; other fields match linked entities whose name
     * property equals the value name.
     */
    override fun createFilterNode(value: XdAttributeValue): NodeBase {
        val valueName = value.name
        val prototype = settings.field!!
        val associationId = prototype.id

        return if (prototype.type == singleUserFieldType) {
            LinkEqual(associationId, UserImpl.findUser(valueName))
        } else {
            LinksEqualDecorator(associationId, PropertyEqual(XdField::name.getDBName(), valueName), XdField.entityType)
        }

    }

}
