/*
 * Keeps agile board sprints in step with the values of a field bundle. A value counts for a board
 * only if one of the board's projects uses that bundle in the board's sprint sync field. Adding a
 * value creates a sprint of the same name on each such board. Removing a value deletes the
 * matching sprints. Updating a value renames the sprints or changes whether they are archived.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import mu.KLogging
import org.springframework.stereotype.Service

@Service
open class SprintFieldValueListener : AgileEntityListener<XdField>, RemoveFieldHandler {

    companion object : KLogging()

    override val entityType: XdEntityType<XdField>
        get() = XdField


    override fun addedSync(added: XdField) {
        val valueName = added.name
        // When the value has no bundle, getAffectedAgiles yields an empty list, so nothing is
        // created.
        getAffectedAgiles(added).forEach { agile ->
            val sprint = agile.findSprint(valueName)
            // A sprint is created only when the board has none with this name and the name is not
            // restricted, so repeated adds do not duplicate sprints.
            if (sprint == null) {
                val restrictedName = SprintImpl.getNearestRestrictedName(valueName)
                if (restrictedName != null) {
                    logger.warn("$valueName is restricted name for sprint. Skipping sprint creation.")
                    return@forEach
                }
                agile.newSprint(added)
            }
        }
    }

    override fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>) {
        val fieldName = field.name
        getAffectedSprints(fieldName, bundle).asSequence().forEach { sprint ->
            if (!hasUsages(sprint.agile, fieldName)) {
                sprint.delete()
            }
        }
    }

    override fun updatedSync(old: XdField, current: XdField) {
        // Values without a bundle have no linked sprints, so the update is ignored.
        val bundle = current.bundle ?: return

        // Sprints still carry the old name at this point, so the lookup must use it, not the new
        // one.
        val affectedSprints = getAffectedSprints(old.name, bundle)
        val oldName = old.name
        val newName = current.name

        if (current is XdProjectVersion) {
            // Unarchiving a version unarchives every affected sprint, but archiving skips sprints
            // whose board still has usages of the name.
            if (!current.archived) {
                affectedSprints.asSequence().forEach {
                    it.archived = false
                }
            } else {
                affectedSprints.asSequence().forEach {
                    if (!hasUsages(it.agile, oldName)) {
                        it.archived = true
                    }
                }
            }
        }

        if (oldName != newName) {
            affectedSprints.asSequence().forEach { it.handleValueRename(oldName, newName, current) }
        }
    }

    private fun getAffectedAgiles(field: XdField) = field.bundle?.let { bundle ->
        XdAgile.filter { it.sprintSyncField.ne(null) }.asIterable().filter {
            it.isAffectedBy(bundle)
        }
    } ?: emptyList()

    private fun getAffectedSprints(oldFieldName: String, bundle: XdFieldBundle<*>) =
            XdSprint.filter { it.name.eq(oldFieldName) }.asSequence().filter {
                it.agile.isAffectedBy(bundle)
            }.asIterable()

    // True when one of the board's projects uses the bundle in the board's sprint sync field
    private fun XdAgile.isAffectedBy(bundle: XdFieldBundle<*>) = this.sprintSyncField?.let { sync ->
        val projectsWithBundleInSyncField = XdBundleProjectCustomField.filter {
            it.bundle.eq(bundle) and it.prototype.eq(sync)
        }.mapDistinct {
            it.project
        }

        // Example: board projects {A, B}, bundle used in the sync field by {B, C}; the
        // intersection {B} is non-empty, so the result is true. A board with no sync field gives
        // false.
        projectsWithBundleInSyncField.intersect(this.projects).isNotEmpty
    } ?: false
}
