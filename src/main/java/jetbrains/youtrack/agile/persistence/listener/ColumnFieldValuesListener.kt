/*
 * Keeps agile board column values in step with the names of field values. getUsages finds the
 * boards whose state prototype draws on a given bundle. When a field is removed, its column value
 * is dropped wherever the name is no longer possible. When a field is renamed, column values are
 * moved or merged under the new name. Both handlers rely on getUsages returning only boards with a
 * non-null statePrototype, which is what makes the !! calls hold.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.agile.persistence.findColumnValueForName
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.getAllFieldBundles
import jetbrains.youtrack.gaprest.db.util.asIterable

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Service

@Service
class ColumnFieldValuesListener : AgileEntityListener<XdLocalizableField>, RemoveFieldHandler {

    override val entityType: XdEntityType<XdLocalizableField> = XdLocalizableField

    /**
     * Scans every board that has a state prototype and keeps those whose bundles for that
     * prototype include this bundle.
     */
    private fun getUsages(bundle: XdFieldBundle<*>): Iterable<XdAgile> {
        return XdAgile.query(XdAgile::statePrototype ne null)
                .asIterable()
                .filter { it.getAllFieldBundles(it.statePrototype!!).contains(bundle) }
    }

    override fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>) {
        val name = field.name
        getUsages(bundle).forEach {  agile ->
            val possibleValues = agile.getPossibleValues(agile.statePrototype!!)
            // The column value is deleted only when no remaining possible value has this name.
            if (!possibleValues.contains(name)) {
                agile.findColumnValueForName(name)?.delete()
            }
        }
    }

    override fun updatedSync(old: XdLocalizableField, current: XdLocalizableField) {
        // Only a change to the name matters here, and other edits leave column values alone.
        if (!old.hasChanges(XdLocalizableField::name)) return

        // A field without a bundle has no boards to update.
        current.bundle?.let { bundle ->
            val oldName = old.name
            val newName = current.name

            for (agile in getUsages(bundle)) {
                val oldColumnValue = agile.findColumnValueForName(oldName) ?: continue

                // True when some possible value still carries the old name, so the old column
                // value must stay.
                val oldValueValid = agile.getPossibleValues(agile.statePrototype!!).contains(oldName)

                val newColumnValue = agile.findColumnValueForName(newName)
                // A value with the new name already exists, so the old one is dropped only if the
                // old name is no longer possible; otherwise both stay.
                if (newColumnValue != null) {
                    if (!oldValueValid) {
                        oldColumnValue.delete()
                    }
                    continue
                }

                // Example: if Open is renamed to Reopened while another value is still Open, a new
                // Reopened value is created in the same column and Open is kept. If nothing is
                // Open any more, the existing value is renamed instead.
                if (oldValueValid) {
                    XdAgileColumnFieldValue.new {
                        name = newName
                        column = oldColumnValue.column
                    }
                } else {
                    oldColumnValue.name = newName
                }
            }
        }
    }
}
