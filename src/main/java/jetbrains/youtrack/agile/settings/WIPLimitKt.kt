/*
 * Defines a nullable integer property delegate for WIP limit bounds. It keeps each value as a
 * primitive property named after the Kotlin property and treats zero or negative numbers as unset.
 */
package jetbrains.youtrack.agile.settings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity

import kotlin.reflect.KProperty

fun <Type : DatabaseEntity, Self : DelegateProvider<Type>> Self.wip_limit_integer_nullable(): Delegate<Type, Int?>
        = doCreateNullableDelegate {
    object : PropertyDelegate<DatabaseEntity, Int?>() {
        override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Int? {
            val value = PrimitiveAssociationSemantics.get(thisRef.entity, name(property), Int::class.java, null)
            // Example: a stored 0 or -2 reads as null, and a stored 3 reads as 3.
            return if (value != null && value <= 0) null else value
        }

        override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Int?) {
                // Writing 0 or a negative number stores null, which clears the property, so the
                // getter and setter agree.
                PrimitiveAssociationSemantics.set(
                        thisRef.entity, name(property), if (value != null && value <= 0) null else value
                )
        }
    }
}
