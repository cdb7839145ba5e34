/*
 * Stores one field's color choice inside an independent cumulative flow report's series.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

class XdFieldWithColor(entity: Entity) : XdEntity(entity) {

    /**
     * Kept in the legacy store container.
     */
    companion object : XdNaturalEntityType<XdFieldWithColor>("FieldWithColor", LegacyStoreContainer)


    /**
     * Position in a palette; this class does not check the range.
     */
    var colorIndex: Int by xdIntProp()

    /**
     * Deleting the linked field also deletes this entry through the cascade policy.
     */
    var field: XdField by xdLink1(XdField, onDelete = OnDeletePolicy.CASCADE)

    /**
     * Parent link through the report's series collection, so each entry belongs to exactly one
     * report.
     */
    var report: XdIndependentCumulativeFlowReport by xdParent(XdIndependentCumulativeFlowReport::series)
}
