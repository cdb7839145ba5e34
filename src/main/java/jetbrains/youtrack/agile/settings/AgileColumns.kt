/*
 * Provides the columns collection of a ColumnSettings as a child resource that can create
 * AgileColumn entities. Creation is delegated to the base resource, after which the new column's
 * ordinal is set from the settings' column count.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.db.resource.XodusEntityCreator
import kotlin.reflect.KMutableProperty1

object AgileColumns : ChildEntitySequenceResourceFactory<ColumnSettings, AgileColumn>(AgileColumn::class.java) {

    override fun getSubResourceForEntity(parent: ColumnSettings, property: KMutableProperty1<ColumnSettings, MutableCollection<AgileColumn>?>, meta: MetaData<ColumnSettings, MutableCollection<AgileColumn>>) : Any {
        return object : XodusChildEntitySequenceResource<ColumnSettings, AgileColumn>(parent, property, meta, targetType), XodusEntityCreator<AgileColumn> {
            override fun doCreate(entity: AgileColumn): AgileColumn {
                val created = super.doCreate(entity)
                // Read after super.doCreate, so with three columns then present the ordinal is 2,
                // the last index.
                created.ordinal = parent.columns.size - 1
                return created
            }
        }
    }
}
