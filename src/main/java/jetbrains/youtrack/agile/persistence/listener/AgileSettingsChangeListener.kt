/*
 * Reacts to board (XdAgile) creation, update and removal. Creation rebuilds the agile cache, and
 * removal of a board with project-based or explicit visibility is written to the security log. On
 * update, when the settings checked by the sync closure changed, four steps run in order: the
 * backlog query, the swimlane values, the column values and the explicit sprint issues are brought
 * in line with the board's projects. The cache rebuild and owner-change logging follow on every
 * update. `old` is only read to find what changed, through hasChanges and added or removed links,
 * while `current` is the entity that gets modified.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.removeIssueWithoutSwimlanes
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.agile.persistence.swimlane.generateBacklogQuery
import jetbrains.youtrack.agile.persistence.swimlane.hasDefaultBacklogQuery
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import org.springframework.stereotype.Service
import kotlin.reflect.KProperty1

@Service
class AgileSettingsChangeListener : AgileEntityListener<XdAgile> {
    /**
     * Logger named "security" receives the audit lines for board removal and owner changes.
     */
    private val securityLog: Log = LogFactory.getLog("security")

    override val entityType: XdEntityType<XdAgile> = XdAgile

    override fun addedSync(added: XdAgile) {
        agileCache.init()
    }

    override fun updatedSync(old: XdAgile, current: XdAgile) {
        // Only the sync steps depend on this change check; handleCache and handleOwnerChange below
        // run on every update.
        if (old.hasChanges(AgileSettingsChangeListenerUpdatedSyncClosure)) {
            updateBacklog(old, current)
            updateSwimlaneSettings(old, current)
            updateColumnSettings(current)
            updateIssues(old, current)
        }
        handleCache(old)
        handleOwnerChange(old, current)
    }

    override fun removedSync(removed: XdAgile) {
        // A board with neither project-based visibility nor a visibleFor value is removed without
        // a log line.
        if (removed.visibleForProjectBased || removed.visibleFor != null) {
            securityLog.info("Board ${removed.name} was removed")
        }
    }

    // Drops explicitly added sprint issues of projects that were detached from the board
    private fun updateIssues(old: XdAgile, current: XdAgile) {
        for (project in old.getRemovedLinks(XdAgile::projects).asIterable()) {
            // Projects that were deleted outright are skipped, so only projects that still exist
            // but were unlinked from the board lose their sprint issues.
            if (!project.isRemoved) {
                val logic = current.sprintLogic
                for (sprint in current.sprints.asIterable()) {
                    val explicitIssues = logic.getExplicitIssues(sprint)
                    // Narrows each sprint's explicitly added issues to those whose
                    // closure-selected property equals the detached project.
                    val projectIssues = explicitIssues.query(AgileSettingsChangeListenerUpdateIssuesClosure2x1x1 eq project).asIterable()
                    for (issue in projectIssues) {
                        sprint.removeIssueWithoutSwimlanes(issue)
                    }
                }
            }
        }
    }

    private fun updateColumnSettings(current: XdAgile) {
        // A board without a state prototype leaves its column values untouched.
        val stateField = current.statePrototype ?: return
        val possibleValues = AgileImpl.getPossibleValues(current.projects.entityIterable, stateField.entity).toSet()
        for (value in current.columnSettings.flatMapDistinct(XdAgileColumn::fieldValues).asIterable()) {
            // A column value is deleted when its name is no longer a possible state across the
            // remaining projects. For example, if only a detached project offered "Review", the
            // "Review" column value is removed.
            if (value.name !in possibleValues) {
                value.delete()
            }
        }
    }

    private fun updateBacklog(old: XdAgile, current: XdAgile) {
        // The query is regenerated only while it still matches the default and was not edited in
        // this same change, so a custom backlog query survives project changes.
        if (current.projects.isNotEmpty() && hasDefaultBacklogQuery(old) && !old.hasChanges(XdAgile::backlog)) {
            current.backlog!!.query = generateBacklogQuery(current)
        }
    }

    // Keeps project-based swimlane values in sync with the board's projects
    private fun updateSwimlaneSettings(old: XdAgile, current: XdAgile) {
        val settings = current.swimlaneSettings
        if (settings is XdAttributeBasedSwimlaneSettings && settings.filterField == predefinedFieldProject) {
            val currentProjects = current.projects.asIterable().map { it.shortName }.toSet()
            // The values are snapshotted into a list so that deleting entries does not disturb the
            // iteration.
            val values = settings.values.toList()
            for (value in values) {
                if (value.name !in currentProjects) {
                    value.delete()
                }
            }
            val valueNames = values.map { it.name }.toSet()
            for (project in old.getAddedLinks(AgileSettingsChangeListenerUpdateSwimlaneSettingsClosure2 as KProperty1<XdAgile, XdQuery<XdProject>>).asSequence()) {
                if (project.shortName !in valueNames) {
                    // Adds a swimlane value for each newly linked project whose short name is not
                    // yet present. For example, linking project "ABC" with no "ABC" value creates
                    // one.
                    XdAttributeValue.new(AgileSettingsChangeListenerUpdateSwimlaneSettingsInlinedForEachLambda1(project, valueNames, settings))
                }
            }
        }
    }

    private fun handleCache(old: XdAgile) {
        // A change to any of these six properties triggers a full cache reinitialisation.
        if (listOf(XdAgile::projects, XdAgile::defaultSprint, XdAgile::timePrototype,
                XdAgile::sprintSyncField, XdAgile::isExplicit, XdAgile::hideSubtasksOfCards).any { old.hasChanges(it) }) {
            agileCache.init()
        }
    }

    private fun handleOwnerChange(old: XdAgile, current: XdAgile) {
        if (old.hasChanges(XdAgile::owner)) {
            // The old owner's login is read from `old` and the new owner's login from `current`.
            securityLog.info("Board owner changed for board ${current.name}: ${old.owner.login} -> ${current.owner.login}")
        }
    }
}
