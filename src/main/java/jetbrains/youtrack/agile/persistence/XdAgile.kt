/*
 * Persistent agile board entity whose sprints, projects, columns, swimlane, report and color
 * settings, access groups and custom-field prototypes are declared as DNQ properties, links and
 * child links. Derived values such as validity, sorted columns, status and the view or update
 * permission checks are computed by the companion's mpsType from the underlying entity. Sprint
 * permission rules come from sprintLogicProvider each time sprintLogic is read. Swimlane behaviour
 * falls back to NoSwimlanesLogic unless enabled settings exist.
 */
package jetbrains.youtrack.agile.persistence

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.agile.persistence.swimlane.NoSwimlanesLogic
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.logic.XdSprintLogic
import jetbrains.youtrack.agile.sprint.logic.sprintLogicProvider
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

class XdAgile(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<AgileImpl, XdAgile>(), KLoggable {
        override val logger: KLogger get() = logger()

        /**
         * New boards are created through the legacy type, with the init block wrapped in
         * XdAgileCompanionNewClosure.
         */
        override fun new(init: XdAgile.() -> Unit) = super.new(XdAgileCompanionNewClosure(init))
    }

    val sprints by xdChildren0_N(XdSprint::agile)
    val projects by xdLink0_N(XdProject)
    var name by xdRequiredStringProp()
    var explicitQuery by xdStringProp()
    var isExplicit by xdBooleanProp()
    var disableSprints by xdBooleanProp()

    /**
     * The explicit string is the stored key, so it must stay as written to keep reading existing
     * values, whatever this property is called.
     */
    var maxSwimlanes by xdIntProp("maxSwimlines")
    var maxTasksPerColumn by xdIntProp()
    var hideOrphansSwimlane by xdBooleanProp()
    var hideSubtasksOfCards by xdBooleanProp()

    /**
     * Required link stored under the name "creator".
     */
    var owner by xdLink1(XdUser, "creator")
    var visibleFor by xdLink0_1(XdUserGroup)
    var visibleForProjectBased by xdBooleanProp()
    var updateableBy by xdLink0_1(XdUserGroup)
    var updateableByProjectBased by xdBooleanProp()

    var defaultSprint by xdLink0_1(XdSprint)
    var backlog by xdLink0_1(XdSavedQuery)
    var flatBacklog by xdBooleanProp()

    val columnSettings by xdChildren0_N(XdAgileColumn::agile)
    var reportSettings by xdChild1(XdAgileReportSettings::agile)

    /**
     * CLEAR means deleting the referenced prototype sets this link to null, so readers of these
     * three links must handle null.
     */
    var timePrototype by xdLink0_1(XdCustomFieldPrototype, onDelete = OnDeletePolicy.CLEAR)
    var statePrototype by xdLink0_1(XdCustomFieldPrototype, onDelete = OnDeletePolicy.CLEAR)
    var sprintSyncField by xdLink0_1(XdCustomFieldPrototype, onDelete = OnDeletePolicy.CLEAR)

    var swimlaneSettings by xdChild0_1(XdSwimlaneSettings::parent)
    var colorCoding by xdChild0_1(XdCardColorCoding::agile)

    val invalid get() = mpsType.isInvalid(entity)
    val showSwimlanes get() = mpsType.isShowSwimlanes(entity)
    val sortedColumns get() = mpsType.getSortedColumns(entity).asQuery(XdAgileColumn)

    /**
     * The predicate accepts a candidate name only when findSprint finds no sprint of that name on
     * this board; the accepted name then goes to newSprint.
     */
    fun newUnscheduledSprint(): XdSprint = UniqueNameUtil.generateUniqueName(AgileImpl.getDefaultSprintName(), _FunctionTypes._return_P1_E0 { name: String -> findSprint(name) == null }).let { newSprint(it) }

    fun newSprint(name: String) = XdSprint.new(this, name)
    /**
     * Searches only this board's sprints; if several share the name, the first result is returned,
     * and null if none match.
     */
    fun findSprint(name: String) = sprints.query(XdSprint::name eq name).firstOrNull()

    val uniqueId get() = mpsType.getUniqueId(entity)

    fun newColumn(name: String): XdAgileColumn = mpsType.getOrCreateColumn(name, entity).toXd()
    fun setColumnOrdinal(column: XdAgileColumn, ordinal: Int) = mpsType.setColumnOrdinal(column.entity, ordinal, entity)

    /**
     * The default user is resolved at call time; READ uses the view check, and every other
     * operation falls through to the update-settings check.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()) = when (operation) {
        Operation.READ -> mpsType.canViewAgile(user.entity, entity)
        else -> mpsType.canUpdateAgileSettings(user.entity, entity)
    }

    val canViewAgileOnNewBoard get() = mpsType.canViewAgileOnNewBoard(entity)

    fun canChangeIssueSprint(issue: XdIssue, user: XdUser = loggedInUser.toXd()) = sprintLogic.canChangeIssueSprint(issue, user)

    /**
     * Checks the logged-in user only and turns a refusal into a ForbiddenException with a
     * localized message.
     */
    fun assertCanChangeIssueSprint(element: XdIssue) {
        if (!canChangeIssueSprint(element)) throw ForbiddenException(Localization.noPermissionToUpdateSprint())
    }

    /**
     * Looked up again on every read, not cached on the entity.
     */
    val sprintLogic: XdSprintLogic get() = sprintLogicProvider.getSprintLogic(this)
    /**
     * Both missing settings and disabled settings yield a fresh NoSwimlanesLogic, so callers never
     * receive null.
     */
    val swimlaneSettingsLogic: SwimlaneSettingsLogic get() = swimlaneSettings?.let { if (it.enabled) it.settingsLogic else NoSwimlanesLogic() }
            ?: NoSwimlanesLogic()

    val status get() = mpsType.getStatus(entity)
}
