/*
 * Wraps WIPLimit.column in a mutable property reference, the reverse side of the
 * AgileColumn.wipLimit reference, so both ends of the column and limit link can be read and set
 * generically.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection

// Reference to WIPLimit.column, used by the AgileColumn.wipLimit delegate
internal object AgileColumnWipLimitClosure2 : MutablePropertyReference1() {

    override fun get(receiver: Any?): Any? {
        return (receiver as WIPLimit).column
    }

    /**
     * Null is accepted, since the cast targets AgileColumn?.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as WIPLimit).column = value as AgileColumn?
    }

    override val name: String
        get() = "column"

    override fun getSignature() = "getColumn()Ljetbrains/youtrack/agile/settings/AgileColumn;"

    override fun getOwner() = Reflection.getOrCreateKotlinClass(WIPLimit::class.java)
}
