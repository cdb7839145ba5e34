/*
 * Holds an agile board's sprint settings as properties and links on the board's database entity,
 * read and written through property delegates. The two mode flags use custom delegates whose
 * setters null out conflicting settings before storing the flag, so assigning a flag can change
 * other members. updateFrom copies incoming values onto this entity and may then hand the board to
 * its sprint logic for migration.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class SprintsSettings : XdDatabaseEntity() {

    /**
     * Converts the underlying entity to the board each time it is read; updateFrom reads the new
     * mode values back through it.
     */
    override val xdEntity: XdAgile
        get() = entity.toXd<XdAgile>()

    // switching between explicit and field-synced mode clears the settings of the other mode
    var isExplicit: Boolean by delegate {
        object : PropertyDelegate<DatabaseEntity, Boolean>() {
            override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Boolean {
                // A flag never stored reads as false.
                return thisRef.entity.getProperty(name(property)) as Boolean? ?: false
            }

            override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
                // True clears the query and sync field, false clears the default sprint, so each
                // assignment clears one side, even when the value does not change.
                if (value) {
                    explicitQuery = null
                    sprintSyncField = null
                } else {
                    defaultSprint = null
                }
                // The flag is stored only after the clearing, so a failure while clearing leaves
                // the old mode in place.
                thisRef.entity.setProperty(name(property), value)
            }
        }
    }
    // disabling sprints drops the sync field and the default sprint
    var disableSprints: Boolean by delegate {
        object : PropertyDelegate<DatabaseEntity, Boolean>() {
            override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Boolean {
                return thisRef.entity.getProperty(name(property)) as Boolean? ?: false
            }

            override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
                // Setting false clears nothing, and nothing cleared earlier comes back.
                if (value) {
                    sprintSyncField = null
                    defaultSprint = null
                }
                thisRef.entity.setProperty(name(property), value)
            }
        }
    }
    var sprintSyncField: CustomField? by directed(CustomField::class)

    var explicitQuery: String? by string()

    var defaultSprint: Sprint? by directed(Sprint::class)

    var hideSubtasksOfCards: Boolean by boolean()

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        // Taken from the board before any incoming value is applied.
        val sprintLogic = xdEntity.sprintLogic
        // The flags go first, so any query, sync field or default sprint applied afterwards is
        // written after the clearing the flag setters do, not wiped by it.
        apply(that, SprintsSettings::isExplicit)
        apply(that, SprintsSettings::disableSprints)
        apply(that, SprintsSettings::explicitQuery)
        apply(that, SprintsSettings::hideSubtasksOfCards)
        applyLink(that, SprintsSettings::sprintSyncField)
        applyLink(that, SprintsSettings::defaultSprint)
        // a field mode with no field chosen yet leaves the board as it was
        if (xdEntity.isExplicit || xdEntity.disableSprints || xdEntity.sprintSyncField != null) sprintLogic.migrate(xdEntity)
    }
}
