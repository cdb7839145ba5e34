/*
 * Stores the work-in-progress bounds of one agile column as integer min and max values.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdParent

class XdWipLimit(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<WIPLimitImpl, XdWipLimit>()

    /**
     * Read-only here, because the owning column sets this link through its wipLimit property.
     */
    val column: XdAgileColumn by xdParent(XdAgileColumn::wipLimit)
    var min by xdIntProp()
    var max by xdIntProp()
}
