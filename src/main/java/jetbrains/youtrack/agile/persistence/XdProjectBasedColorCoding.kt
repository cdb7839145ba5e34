/*
 * Declares a card color coding entity with no fields of its own, which ties XdCardColorCoding to
 * ProjectBasedColorCodingImpl through its companion legacy entity type.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.ProjectBasedColorCodingImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

open class XdProjectBasedColorCoding(entity: Entity) : XdCardColorCoding(entity) {
    companion object : XdLegacyEntityType<ProjectBasedColorCodingImpl, XdProjectBasedColorCoding>()
}
