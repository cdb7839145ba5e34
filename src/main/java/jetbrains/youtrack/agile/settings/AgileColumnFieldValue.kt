/*
 * Exposes an agile board column's field value as a secured REST resource backed by an
 * XdAgileColumnFieldValue entity, reading its resolved flag, custom field, board and update
 * permission from that entity. Access checks go through the owning column. updateFrom handles two
 * cases: a new entity copies the incoming name, while an existing one updates the value and keeps
 * name in step with presentation.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import kotlinx.dnq.toXd

open class AgileColumnFieldValue : DatabaseAttributeValue(), Secured {
    override val xdEntity: XdAgileColumnFieldValue
        get() = entity.toXd()

    override var name: String? by string()

    override val isResolved: Boolean by readOnlyDelegate { xdEntity.isResolved }

    override val field: IField
        get() = categorizedFieldService.findCategorizedField(xdEntity.customField.entity)!!

    @get:JsonIgnore
    override val agileEntity: XdAgile
        get() = xdEntity.column.agile

    val canUpdate: Boolean by readOnlyDelegate { xdEntity.isUpdateAccessible() }

    override fun canAccess(): Boolean {
        // Throws if the value is not attached to a column.
        return column!!.canAccess()
    }

    var column: AgileColumn? by nullableDelegate { parent_many_wrapper(AgileColumn::class.java, AgileColumn::fieldValues) }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        if (entity.isNew) {
            that as AgileColumnFieldValue
            apply(that, AgileColumnFieldValue::name)
            // a value unknown to the column settings is added to the bundle
            if (column!!.parent!!.availableColumnFields.find { it.name == that.name } == null) {
                newBundleValue(that)
            }
            return
        }
        val shouldUpdateName = name == presentation
        updateValue(that)
        if (shouldUpdateName && that.provides(AgileColumnFieldValue::presentation)) {
            name = (that as AgileColumnFieldValue).presentation
        }
    }
}
