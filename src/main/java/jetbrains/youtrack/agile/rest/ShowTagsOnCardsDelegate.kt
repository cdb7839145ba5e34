/*
 * Acts as a property delegate so AgileUserProfile exposes showTagsOnCards without keeping its own
 * copy of the value.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

// Reads and writes the flag on the underlying persistent profile.
class ShowTagsOnCardsDelegate : PropertyDelegate<AgileUserProfile, Boolean>() {
    public override fun getValue(thisRef: AgileUserProfile, property: KProperty<*>): Boolean {
        // The !! throws NullPointerException when profile is null, here and in setValue.
        return thisRef.profile!!.showTagsOnCards
    }

    public override fun setValue(thisRef: AgileUserProfile, property: KProperty<*>, value: Boolean) {
        thisRef.profile!!.showTagsOnCards = value
    }
}
