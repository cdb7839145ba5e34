/*
 * Stores an agile board's card colour coding as an entity owned by its XdAgile, with the
 * project-based check answered by mpsType.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdParent

open class XdCardColorCoding(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<CardColorCodingImpl, XdCardColorCoding>()

    /**
     * Parent link paired with XdAgile.colorCoding, so each coding belongs to one board.
     */
    var agile: XdAgile by xdParent(XdAgile::colorCoding)

    val isProjectBased: Boolean
        get() = mpsType.isProjectBased(entity)
}
