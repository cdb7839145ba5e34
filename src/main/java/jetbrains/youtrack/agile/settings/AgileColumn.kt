/*
 * Exposes a stored board column as a REST resource, with property delegates that read and write
 * the persistent entity directly. updateFrom copies an incoming column onto this one in a fixed
 * order: the ordinal, then the WIP limit, then the field values. Both read and update permission
 * come from the owning agile board.
 */
package jetbrains.youtrack.agile.settings

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.BidirWrapper
import jetbrains.youtrack.gaprest.db.helpers.ParentManyWrapper
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

class AgileColumn : XdDatabaseEntity(), Secured {
    override val xdEntity: XdAgileColumn
        get() = this.entity.toXd()

    /**
     * joinToString uses its default comma-and-space separator, so presentations "A" and "B" give
     * "A, B".
     */
    val presentation: String?
        get() = xdEntity.allPresentations.joinToString()

    val isResolved: Boolean by readOnlyDelegate { xdEntity.isResolved }
    var ordinal: Int by delegate {
        object : PropertyDelegate<AgileColumn, Int>() {
            override fun getValue(thisRef: AgileColumn, property: KProperty<*>): Int {
                // Reads the raw stored property by name; the !! throws if the column has no stored
                // ordinal.
                return PrimitiveAssociationSemantics.get(thisRef.entity, property.name, Int::class.javaObjectType, null)!!
            }

            override fun setValue(thisRef: AgileColumn, property: KProperty<*>, value: Int) {
                // The write goes through the board's setColumnOrdinal instead of storing the
                // property directly.
                thisRef.xdEntity.agile.setColumnOrdinal(thisRef.xdEntity, value)
            }
        }
    }
    var parent: ColumnSettings? by nullableDelegate {
        object : ParentManyWrapper<AgileColumn, ColumnSettings>(ColumnSettings::class.java, ColumnSettings::columns) {
            override fun setValue(thisRef: AgileColumn, property: KProperty<*>, value: ColumnSettings?) {
                // the column is aggregated by the settings' "columnSettings" link, its back link is "agile"
                AggregationAssociationSemantics.setManyToOne(value?.entity, "columnSettings", "agile", this@AgileColumn.entity)
            }

            override fun getValue(thisRef: AgileColumn, property: KProperty<*>): ColumnSettings? {
                // Follows the "agile" link to the owning settings; the !! throws if the column has
                // no owner.
                return XodusDatabase.wrap(ColumnSettings::class.java, AssociationSemantics.getToOne(thisRef.entity, "agile")!!)
            }
        }
    }
    var wipLimit: WIPLimit? by nullableDelegate { BidirWrapper(WIPLimit::class.java, AgileColumn::wipLimit.name, LinkMetaData(null, ChildLinkResourceFactory())) }
    var fieldValues: MutableCollection<AgileColumnFieldValue> by ordered_child_many(AgileColumnFieldValue::class, AgileColumnFieldValue::column)

    public override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        apply(this, that, AgileColumn::ordinal)

        if (that.provides(AgileColumn::wipLimit)) {
            // Reuses the column's existing limit or creates one, so the update never leaves two
            // limits on one column.
            val wipLimit = WIPLimitImpl.getOrCreateWipLimit(entity)
            XodusDatabase.wrap(WIPLimit::class.java, wipLimit).updateFrom((that as AgileColumn).wipLimit!!)
        }

        applyCollection(this, that, AgileColumn::fieldValues) {
            // Field values are reconciled by id. For example, with stored values {a, b} and
            // incoming {b, new}, a is deleted, b is looked up, and new is saved as a child of this
            // column.
            val newValues = it.fieldValues.map { it.id }.toSet()
            fieldValues.forEach { fieldValue ->
                if (!newValues.contains(fieldValue.id)) {
                    fieldValue.delete()
                }
            }
            it.fieldValues.map { fieldValue ->
                if (fieldValue.provides(AgileColumnFieldValue::id)) {
                    fieldValue.find()
                } else {
                    fieldValue.saveChild(this, AgileColumnFieldValue::column)
                }
            }

        }
    }

    /**
     * Returns true when at least one field value name is accepted by the project's copy of the
     * board's state field. It returns false if the board has no state prototype or the project
     * lacks that field.
     */
    fun matchesProject(project: XdProject): Boolean {
        val statePrototype = xdEntity.agile.statePrototype
        return statePrototype?.getProjectCustomField(project)?.let { projectCustomField ->
            xdEntity.fieldValues.asSequence().map { it.name }.any(projectCustomField::canSetValueString)
        } ?: false
    }

    /**
     * Updating a column needs UPDATE access on its board; reading it needs READ access.
     */
    override fun canUpdate(): Boolean {
        return xdEntity.agile.isAccessible(Operation.UPDATE)
    }

    override fun canAccess(): Boolean {
        return xdEntity.agile.isAccessible(Operation.READ)
    }
}
