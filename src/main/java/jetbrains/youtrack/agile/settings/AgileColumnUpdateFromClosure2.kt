/*
 * Wraps the wipLimit property of AgileColumn in a mutable property reference object, so callers
 * can read and assign a column's WIPLimit through the generic get/set and the reflection metadata
 * it exposes.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection

// Reference to AgileColumn.wipLimit, used by AgileColumn.updateFrom
internal object AgileColumnUpdateFromClosure2: MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        // Any receiver that is not an AgileColumn fails the cast with an exception.
        return (receiver as AgileColumn).wipLimit
    }

    /**
     * A null value is accepted because the cast targets WIPLimit?.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AgileColumn).wipLimit = value as WIPLimit?
    }

    override val name: String
        get() = "wipLimit"

    override fun getSignature() = "getWipLimit()Ljetbrains/youtrack/agile/settings/WIPLimit;"

    override fun getOwner() = Reflection.getOrCreateKotlinClass(AgileColumn::class.java)
}
