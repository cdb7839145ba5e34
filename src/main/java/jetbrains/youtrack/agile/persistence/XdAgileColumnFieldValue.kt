/*
 * Field value tied to an agile board column: it reports whether the column counts as resolved,
 * finds its custom field from the stored entity, and takes its project scope from the board that
 * owns the column.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.XdFieldValue
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileColumnFieldValueImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd
import kotlinx.dnq.xdParent

open class XdAgileColumnFieldValue(entity: Entity) : XdFieldValue(entity) {
    companion object : XdLegacyEntityType<AgileColumnFieldValueImpl, XdAgileColumnFieldValue>()

    /**
     * Parent link paired with the column's fieldValues collection; projects reads through it, so
     * it depends on this link being set.
     */
    var column: XdAgileColumn by xdParent(XdAgileColumn::fieldValues)

    // Resolved only for a single-state field whose values are all resolved states
    val isResolved: Boolean
        get() {
            if (customField.type != singleStateFieldType) {
                return false
            }
            fields.asIterable().forEach {  field ->
                val state: XdState? = (field as? XdState)
                // A value that is not an XdState counts as unresolved, while an empty fields query
                // skips the loop and yields true.
                if (!(state?.isResolved ?: false)) {
                    return false
                }
            }
            return true
        }

    override val customField: XdCustomFieldPrototype
        get() {
            // The prototype entity is looked up from this value's own entity and only then
            // converted to its typed wrapper.
            val customFieldEntity: Entity = mpsType.getCustomField(entity)
            return customFieldEntity.toXd()
        }

    override val projects: XdQuery<XdProject>
        get() = column.agile.projects
}
