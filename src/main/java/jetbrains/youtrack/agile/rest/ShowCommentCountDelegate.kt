/*
 * Backs a Boolean property of AgileUserProfile with its profile's showCommentCount flag.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

class ShowCommentCountDelegate : PropertyDelegate<AgileUserProfile, Boolean>() {
    /**
     * Fails with NullPointerException if profile is null, here and in setValue.
     */
    override fun getValue(thisRef: AgileUserProfile, property: KProperty<*>): Boolean {
        return thisRef.profile!!.showCommentCount
    }

    override fun setValue(thisRef: AgileUserProfile, property: KProperty<*>, value: Boolean) {
        thisRef.profile!!.showCommentCount = value
    }
}
