/*
 * Exposes one agile board's sprints as a query and command field, so searches and commands can
 * test, filter, add and remove issues by sprint on that board. A value is either a concrete
 * sprint, the board's default sprint or its current sprint, each resolved through the board's
 * sprint logic. Matching and filtering push the board onto the context's enclosing issue folders
 * and pop it afterwards. They return false or null when the board is already enclosed or its
 * status is invalid.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.smartui.keyword.PresetCommandExecutorFactory
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

/**
 * With sprints disabled the field keeps only the command, has, sort and presentation aliases;
 * otherwise it takes every alias.
 */
open class BoardSprintField(val agile: XdAgile) : BaseSprintField(getBoardPresentation(agile.name), if (agile.disableSprints) ALIAS_MASK_NO_SPRINTS else FieldAlias.ALL) {

    /**
     * An issue can sit in several sprints of the same board, so the field holds many values.
     */
    override val isMultivalue = true

    override fun filter(value: IFieldValue<*>, context: IContext, me: Entity?): Iterable<Entity>? {
        if (value is CurrentSprintFieldValue) {
            // The current-sprint keyword is turned into the actual sprint before filtering; with
            // no current sprint the base filter decides what comes back.
            return filter(agile.sprintLogic.currentSprint, context)?.entityIterable
        }
        return super.filter(value, context, me)
    }

    override fun matchesCommandType(commandType: PredefinedCommandType?): Boolean {
        // A null command type is rejected only when the board has sprints disabled; all other
        // cases defer to the base class.
        if (commandType == null && agile.disableSprints) {
            return false
        }
        return super.matchesCommandType(commandType)
    }

    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean = when (value) {
        is SprintFieldValue -> {
            val sprint = value.fieldValue as XdSprint
            // Removed sprints never count as accepted values, even if they belong to this board.
            if (sprint.isRemoved) {
                false
            } else {
                // A sprint from another board is refused, and so is this board's sprint when the
                // user cannot read the board.
                sprint.agile == agile && agile.isAccessible(Operation.READ)
            }
        }
        is DefaultSprintFieldValue -> {
            agile.defaultSprint != null
        }
        is CurrentSprintFieldValue -> {
            agile.sprintLogic.currentSprint != null
        }
        else -> {
            false
        }
    }

    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>> = agile.sprintLogic.getIssueSprints(issue.toXd<XdIssue>()).asIterable().map {
        // Every sprint holding the issue must map to a registered keyword value; a missing one
        // throws instead of being skipped.
        SprintFieldValue.findKeyWord(it) ?: throw RuntimeException("Could find sprint field value $it")
    }

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?): Boolean {
        // The enclosure check stops matching from descending into this board again while it is
        // already being evaluated; in that case the issue does not match.
        if (agile.status.isValid && !context.isEncloseByIssueFolder(agile.entity)) {
            context.pushEnclosingIssueFolder(agile.entity)
            val sprint = when (value) {
                is SprintFieldValue -> value.fieldValue as XdSprint
                is DefaultSprintFieldValue -> agile.defaultSprint
                is CurrentSprintFieldValue -> agile.sprintLogic.currentSprint
                else -> null
            }
            // The board is popped after the result is computed, so the sprint logic sees it as
            // enclosing while it matches.
            return (if (sprint != null && !sprint.isRemoved)
                agile.sprintLogic.matchesIssue(
                        sprint,
                        issue.toXd<XdIssue>(), context)
            else
                false).also { context.popEnclosingIssueFolder(agile.entity) }
        }
        return false
    }

    override fun matchesHasField(issue: Entity, context: IContext, me: Entity?): Boolean {
        if (agile.status.isValid && !context.isEncloseByIssueFolder(agile.entity)) {
            context.pushEnclosingIssueFolder(agile.entity)
            val sprintLogic = agile.sprintLogic
            // The issue has the field if any sprint of the board matches it; with no sprints the
            // answer is false.
            return agile.sprints.asIterable().any { sprintLogic.matchesIssue(it, issue.toXd<XdIssue>(), context) }.also { context.popEnclosingIssueFolder(agile.entity) }
        }
        return false
    }

    override fun addHasField(issue: Entity, pos: Boolean): Boolean {
        val xdIssue = issue.toXd<XdIssue>()
        if (pos) {
            val sprintLogic = agile.sprintLogic
            // Adding is possible only with explicit sprint logic and an existing current sprint;
            // otherwise false signals that nothing was added.
            if (!sprintLogic.isExplicit) return false
            (sprintLogic.currentSprint ?: return false).apply { sprintLogic.addExplicitIssue(this, xdIssue) }
        } else {
            // Removing takes the issue out of every sprint of the board and always reports
            // success.
            agile.sprints.asIterable().forEach { it.removeIssue(xdIssue) }
        }
        return true
    }

    override fun filterHasField(context: IContext, me: Entity?): Iterable<Entity>? {
        if (agile.status.isValid && !context.isEncloseByIssueFolder(agile.entity)) {
            context.pushEnclosingIssueFolder(agile.entity)
            // Returns all issues the board's sprint logic selects, computed while the board is
            // marked as enclosing.
            return agile.sprintLogic.getIssues(context).entityIterable.also { context.popEnclosingIssueFolder(agile.entity) }
        }
        return null
    }

    /**
     * With no current sprint there is no add command, so this returns null.
     */
    override fun getAddValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? = agile.sprintLogic.currentSprint?.let { currentSprint ->
        PresetCommandExecutorFactory(CurrentSprintCommandExecutor(currentSprint, PredefinedCommandType.add))
    }

    override fun getRemoveValueCommandExecutorFactory(context: IContext?): ICommandExecutorFactory? {
        return PresetCommandExecutorFactory(RemoveAllBoardSprintsCommandExecutor(this))
    }

    companion object {
        protected val ALIAS_MASK_NO_SPRINTS = AliasFlag.toMask(AliasFlag.COMMAND, AliasFlag.HAS, AliasFlag.SORT, AliasFlag.PRESENTATION)
    }
}
