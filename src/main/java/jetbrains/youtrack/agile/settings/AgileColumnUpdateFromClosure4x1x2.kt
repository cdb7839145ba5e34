/*
 * Wraps the column property of AgileColumnFieldValue in a mutable property reference, letting
 * generic code read or reassign which AgileColumn a field value belongs to.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection

// Reference to AgileColumnFieldValue.column, used by AgileColumn.updateFrom
internal object AgileColumnUpdateFromClosure4x1x2: MutablePropertyReference1() {

    override fun get(receiver: Any?): Any? {
        return (receiver as AgileColumnFieldValue).column
    }

    /**
     * The cast targets AgileColumn?, so a null value is stored as is.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AgileColumnFieldValue).column = value as AgileColumn?
    }

    override val name: String
        get() = "column"

    override fun getSignature() = "getColumn()Ljetbrains/youtrack/agile/settings/AgileColumn;"

    /**
     * The owner is AgileColumnFieldValue, so reflection resolves the name "column" on that class,
     * not on AgileColumn.
     */
    override fun getOwner() = Reflection.getOrCreateKotlinClass(AgileColumnFieldValue::class.java)

}
