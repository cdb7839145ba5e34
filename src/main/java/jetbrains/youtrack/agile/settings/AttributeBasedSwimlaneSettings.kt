/*
 * Holds the swimlane settings that split an agile board by the values of one filter field, and
 * merges incoming data into a stored entity. updateFrom applies the base settings first, then the
 * field. After that it either takes the supplied value list or, when none is sent, seeds values
 * from the new field.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.FilterFieldLink
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.agile.common.persistence.AttributeValueImpl
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

open class AttributeBasedSwimlaneSettings : SwimlaneSettings() {

    override val xdEntity: XdAttributeBasedSwimlaneSettings
        get() = entity.toXd()

    override var field: FilterField
        by delegate { FilterFieldLink("predefinedFieldPresentation", "field") }

    var values: Collection<SwimlaneEntityAttributeValue>
        by child_many(SwimlaneEntityAttributeValue::class, SwimlaneEntityAttributeValue::parent)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // The cast throws ClassCastException if an entity of another type is passed in.
        that as AttributeBasedSwimlaneSettings
        // The old field is captured before apply overwrites it. A new entity has no stored field,
        // so null makes any supplied field count as changed below.
        val oldField = if (entity.isNew) null else field
        // The incoming field is resolved to its stored counterpart through find rather than used
        // as sent.
        apply(that, AttributeBasedSwimlaneSettings::field) { that.field.find() }
        // If the request carries values, they replace the collection. Otherwise, when the field
        // changed and no values exist yet, the parent board supplies the new field's possible
        // values for the logged-in user. Up to AgileImpl.DEFAULT_MAX_SWIMLINES of them are created
        // for this entity.
        if (that.provides(AttributeBasedSwimlaneSettings::values)) {
            applyCollection(that, AttributeBasedSwimlaneSettings::values) {
                it.values.map { value ->
                    if (value.provides(SwimlaneEntityAttributeValue::id)) {
                        value.find().also { found -> found.updateFrom(value) }
                    } else {
                        saveChild(value, this@AttributeBasedSwimlaneSettings, SwimlaneEntityAttributeValue::parent)
                    }
                }
            }
        } else if (oldField != field && values.isEmpty()) {
            // swimlane field has changed, initialize values from the new field's possible values
            parent!!.xdEntity
                    .getPossibleValues(field.baseField, loggedInUser.toXd<XdUser>())
                    .take(AgileImpl.DEFAULT_MAX_SWIMLINES)
                    .forEach { AttributeValueImpl.constructor(it, entity) }
        }
    }
}
