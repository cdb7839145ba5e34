/*
 * Color coding keyed on a custom field prototype, backed by an XdFieldBasedColorCoding entity that
 * copies the base settings before the prototype link on update.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.youtrack.agile.persistence.XdFieldBasedColorCoding
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink

import kotlinx.dnq.toXd

open class FieldBasedColorCoding : ColorCoding() {
    override val xdEntity: XdFieldBasedColorCoding
        get() = entity.toXd()

    /**
     * Backed by a directed link on the entity rather than a plain field, so reads and writes go
     * through it.
     */
    var prototype: CustomField? by directed(CustomField::class)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // Applies only the prototype link from that; all other state comes from the base update.
        applyLink(that, FieldBasedColorCoding::prototype)
    }
}
