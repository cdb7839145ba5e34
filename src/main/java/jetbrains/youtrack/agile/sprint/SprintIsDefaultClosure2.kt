/*
 * Exposes whether a sprint is its agile's default as a Boolean property delegate, backed by the
 * single defaultSprint reference on the agile.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

internal object SprintIsDefaultClosure2 : () -> PropertyDelegate<Sprint, Boolean> {
    override fun invoke(): PropertyDelegate<Sprint, Boolean> {

        return object : PropertyDelegate<Sprint, Boolean>() {

            override fun getValue(thisRef: Sprint, property: KProperty<*>): Boolean {
                return thisRef.xdEntity.agile.defaultSprint == thisRef.xdEntity
            }

            override fun setValue(thisRef: Sprint, property: KProperty<*>, value: Boolean) {
                // Clearing first makes false unset only this sprint's own default; false on a
                // sprint that is not the default leaves the agile's default untouched.
                if (getValue(thisRef, property)) thisRef.xdEntity.agile.defaultSprint = null
                if (value) {
                    thisRef.xdEntity.agile.defaultSprint = thisRef.xdEntity
                }
            }

        }
    }
}
