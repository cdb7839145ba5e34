/*
 * Keeps agile boards' sprints in step with the sprint sync field on issues. When an issue is added
 * or updated, each board that has a sync field, includes the issue's project, and whose project
 * carries that field gets a sprint for each value the issue holds. Both callbacks find boards
 * through getAffectedAgiles, resolve the project-level field, and route names to
 * getOrCreateSprint. getOrCreateSprint skips names that already exist, are empty, or are
 * restricted. Version values also set the new sprint's finish date from their release date.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class SyncFieldIssueListener : AgileEntityListener<XdIssue> {
    override val entityType: XdEntityType<XdIssue> = XdIssue

    override fun addedSyncBeforeConstraints(added: XdIssue) {
        val affectedIssueProject = added.project

        for (agile in getAffectedAgiles(added)) {
            // getAffectedAgiles only returns boards whose sprintSyncField is non-null, so this
            // assertion holds.
            val sprintField = agile.sprintSyncField!!
            // Projects without the sync field attached are skipped for this board.
            val projectSyncField = sprintField.getProjectCustomField(affectedIssueProject) ?: continue

            val fieldValues = sprintField.getValues(added).toList()
            // An empty value only maps to the null-value sprint when the field may be empty;
            // otherwise the empty list creates nothing.
            if (fieldValues.isEmpty() && projectSyncField.canBeEmpty) {
                // A missing nullValueText becomes "", which getOrCreateSprint ignores.
                getOrCreateSprint(agile, projectSyncField.nullValueText ?: "")
            } else {
                ensureSprintsForValues(agile, fieldValues)
            }
        }
    }

    override fun updatedSync(old: XdIssue, current: XdIssue) {
        for (agile in getAffectedAgiles(current)) {
            val sprintField = agile.sprintSyncField!!
            val projectSyncField = sprintField.getProjectCustomField(current.project) ?: continue

            val currentValues = sprintField.getValues(current).toList()
            // Unlike on add, canBeEmpty is not checked here.
            if (currentValues.isEmpty()) {
                getOrCreateSprint(agile, projectSyncField.nullValueText ?: "")
            } else {
                // Only values gained since the old state create sprints, e.g. old {v1} and current
                // {v1, v2} gives just v2.
                val valuesToAdd = currentValues - sprintField.getValues(old)
                ensureSprintsForValues(agile, valuesToAdd)
            }
        }
    }

    private fun ensureSprintsForValues(agile: XdAgile, fieldValues: List<XdField>) {
        for (value in fieldValues) {
            // Non-version values pass null, leaving finish unset.
            getOrCreateSprint(agile, value.name, (value as? XdProjectVersion)?.releaseDate)
        }
    }

    private fun getOrCreateSprint(agile: XdAgile, name: String, endDate: Long? = null) {
        if (agile.findSprint(name) != null) {
            return
        }

        if (name.isEmpty()) {
            return
        }

        // Restricted names are logged at warn level and no sprint is created.
        if (SprintImpl.getNearestRestrictedName(name) != null) {
            logger.warn("$name is restricted for sprint")
            return
        }

        agile.newSprint(name).also {
            it.finish = endDate
        }
        logger.debug("Create sprint $name for agile ${agile.name}")
    }

    // Agiles that have a sprint sync field and include the issue's project
    private fun getAffectedAgiles(issue: XdIssue): Iterable<XdAgile> =
            XdAgile.query(XdAgile::sprintSyncField ne null and (XdAgile::projects contains issue.project)).asIterable()

    companion object : KLogging()
}
