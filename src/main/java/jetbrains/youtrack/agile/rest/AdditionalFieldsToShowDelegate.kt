/*
 * Backs an Int property of AgileUserProfile with its profile's additionalFieldsToShow field,
 * reading and writing it unchanged.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

class AdditionalFieldsToShowDelegate : PropertyDelegate<AgileUserProfile, Int>() {
    /**
     * The !! throws NullPointerException if profile is null.
     */
    override fun getValue(thisRef: AgileUserProfile, property: KProperty<*>): Int {
        return thisRef.profile!!.additionalFieldsToShow
    }

    override fun setValue(thisRef: AgileUserProfile, property: KProperty<*>, value: Int) {
        thisRef.profile!!.additionalFieldsToShow = value
    }
}
