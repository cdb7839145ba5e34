/*
 * Backs an Int property of AgileUserProfile with its profile's detailLevel, passing values through
 * with no range check.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

class CardDetailLevelDelegate : PropertyDelegate<AgileUserProfile, Int>() {
    override fun getValue(thisRef: AgileUserProfile, property: KProperty<*>): Int {
        return thisRef.profile!!.detailLevel
    }

    /**
     * Like the getter, this throws NullPointerException when profile is null.
     */
    override fun setValue(thisRef: AgileUserProfile, property: KProperty<*>, value: Int) {
        thisRef.profile!!.detailLevel = value
    }
}
