/*
 * Declares a card color coding entity that links to one custom field prototype, with a companion
 * legacy entity type that pairs it with FieldBasedColorCodingImpl.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.FieldBasedColorCodingImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdLink1

open class XdFieldBasedColorCoding(entity: Entity) : XdCardColorCoding(entity) {
    companion object : XdLegacyEntityType<FieldBasedColorCodingImpl, XdFieldBasedColorCoding>()

    /**
     * xdLink1 makes this a required single link, so a stored coding must point to exactly one
     * custom field prototype.
     */
    var prototype by xdLink1(XdCustomFieldPrototype)
}
