/*
 * Supplies the Boolean delegate for an Agile board's colorizeCustomFields flag. It reads the raw
 * stored value from the board's entity under the accessed property's name, so a stored false stays
 * false.
 */
package jetbrains.youtrack.agile.settings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.helpers.BooleanWrapper
import kotlin.reflect.KProperty

internal object AgileColorizeCustomFieldsClosure2 : () -> BooleanWrapper<Agile> {

    override fun invoke(): BooleanWrapper<Agile> {
        // No setter is overridden here, so writes keep BooleanWrapper's own behavior.
        return object : BooleanWrapper<Agile>(PropertyMetaData("colorizeCustomFields", null)) {
            // An unset value counts as enabled
            override fun getValue(thisRef: Agile, property: KProperty<*>): Boolean =
                    PrimitiveAssociationSemantics.get(thisRef.entity, name(property), null) as Boolean?
                            ?: true
        }
    }
}
