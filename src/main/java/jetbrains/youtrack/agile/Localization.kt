/*
 * Groups the message keys for agile board errors and sprint events as properties of one singleton.
 * Each property is delegated to a localize helper built from a resource key, so code elsewhere
 * reads the message by property name instead of spelling out the key.
 */
package jetbrains.youtrack.agile

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1
import jetbrains.youtrack.api.l10n.localize2
import jetbrains.youtrack.api.l10n.localize4

/**
 * As a Kotlin object this is a single shared instance. Every read of a property goes through the
 * delegate's getValue, so callers always use the delegate created here for that key.
 */
object Localization: LocalizationMessagesContainer {

    val guestCantUseAgile by localize0("Resources.guest_cant_create_agile")

    /**
     * The choice among localize0, localize1, localize2 and localize4 differs per key and must stay
     * as declared when a property is edited.
     */
    val cantCreateEntityOfType by localize2("Resources.cant_create_entity_of_type_subtype_of_expected")

    val noTemplateWithName by localize1("Resources.no_template_with_name")

    val cantShareAgile by localize0("Agile.cant_share_agile")

    val agileWithNoProjects by localize0("Agile.cant_have_agile_with_no_projects")

    val cantUpdateFromEntity by localize0("Agile.cant_update_from_entity_with_id")

    val cantHaveArchivedProject by localize1("Agile.cant_have_agile_with_archived_project")

    val cantUpdateWithJobs by localize0("Agile.update_is_forbidden_while_has_running_jobs")

    val cantUpdateBoard by localize0("BaseSwimlaneValueResource.you_cant_update_this_board")

    val cantFindEntity by localize0("BaseSwimlaneValueResource.no_entity_found")

    val cantCreateSwimlane by localize0("Board.no_permission_to_create_swimlane_for_this_board")

    val cantCreateInCell by localize0("Board.no_permission_to_create_issue_in_this_cell")

    /**
     * The key text carries four brace placeholders, one named and three numbered, which lines up
     * with the localize4 delegate.
     */
    val noColumnFieldForProject by localize4("Agile.Cannot_create_issue_because_there_is_no_{column_field_name}_field_in_the_project_{1}_Before_creating_issues_you_should_attach_field_{2}to_the_project_{3}")

    /**
     * This key also has four brace placeholders, three named and one numbered, again matching
     * localize4.
     */
    val noColumnValueForProject by localize4("Agile.Cannot_create_issue_on_the_board_because_there_is_no_{column_name}_{field_name}_in_the_{project_name}_project_Before_creating_issues_you_should_add_{3}_value_to_the_project")

    val noColumnField by localize0("Board.no_column_field")

    val badValueType by localize0("Board.bad_value_type")

    val noPermissionToUpdateSprint by localize0("Sprint.no_permissions_to_update_issue_sprint")

    val cantIdentifySwimlane by localize0("AttributeBasedSwimlanesOrder.cannot_identify_attribute_based_swimlane") // Cannot identify swimlane
    val cantMakeSwimlane by localize0 ("SwimlaneSettings.its_impossible_to_make_a_swimlane_from_issue") // impossible to make swimlane from issue
    val cantEditField by localize1("AttributeSwimlaneRow.You_do_not_have_permission_to_edit_issue") // You do not have permissions to edit issue

    /**
     * This key and the next are the only ones under the SprintEvent prefix, and unlike the rest
     * they name board events, not refusals.
     */
    val removedFromBoard by localize0("SprintEvent.Removed_from_board")

    val addedToBoard by localize0("SprintEvent.Added_to_board")
}
