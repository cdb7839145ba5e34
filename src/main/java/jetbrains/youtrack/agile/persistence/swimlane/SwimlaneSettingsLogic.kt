package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

interface SwimlaneSettingsLogic {

    val swimlaneFilter
        get() = { _: XdIssue -> false }

    val settings: XdSwimlaneSettings?

    fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow
    fun asSwimlane(issue: XdIssue, sprint: XdSprint, taskFilter: Iterable<Entity>?): BoardRow? = null

    fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long
    fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long)

    /**
     * Removes the specified issue from the specified board.
     * If the issue was in one or several swimlanes on a board, the issue is moved to the orphans swimlane.
     * If the issue is not on the board, nothing happens.
     */
    fun makeOrphan(sprint: XdSprint, issue: XdIssue)
    fun getMakeOrphanMessage(issue: XdIssue): String?
    fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue>

    fun makeTask(issue: XdIssue) {}
    fun makeSwimlane(issue: XdIssue) {
        throw UnsupportedOperationException(Localization.cantMakeSwimlane())
    }

    fun isSwimlane(issue: XdIssue): Boolean = false
    fun filterSwimlanes(issues: XdQuery<XdIssue>, isSwimlane: Boolean): XdQuery<XdIssue> = if (isSwimlane) XdIssue.emptyQuery() else issues
    fun canCreateSwimlaneIssue() = false
    fun canCreateSwimlaneIssueInProject(entity: XdProject): Boolean = false
    fun canCreateTaskInProject(project: XdProject): Boolean = true

    fun getSwimlanes(board: Board): BoardSwimlanes
    fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow>

    /**
     * Returns a warning message when [field] cannot be empty and the board has no swimlane for unused values
     * in the issue's project.
     * Returns null otherwise.
     */
    fun getUsedValuesMessage(field: XdProjectCustomField, issue: XdIssue) = if (!field.canBeEmpty && settings?.getUnusedValue(issue.project) == null) {
        localizer.localizedMsg("SwimlaneSettings.The_board_settings_do_not_let_you_add_cards_to_the_orphans_swimlane_All_of_the_available_values_that_are_stored_in_the_{0}_field_are_used_as_swimlanes_on_the_board_Add_the_card_to_a_swimlane_or_modify_the_swimlane_settings_for_the_board",
                field.prototype.presentation)
    } else {
        null
    }

}
