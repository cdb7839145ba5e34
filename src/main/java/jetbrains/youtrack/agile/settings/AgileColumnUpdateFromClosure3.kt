/*
 * Wraps the fieldValues collection of AgileColumn in a mutable property reference, reading it and
 * replacing it wholesale through untyped get and set.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection

// Reference to AgileColumn.fieldValues, used by AgileColumn.updateFrom
internal object AgileColumnUpdateFromClosure3: MutablePropertyReference1() {
    override fun get(receiver: Any?): Any? {
        return (receiver as AgileColumn).fieldValues
    }

    /**
     * Generic element types are erased at runtime, so a collection holding other element types
     * passes this cast and fails only when its elements are later used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AgileColumn).fieldValues = value as MutableCollection<AgileColumnFieldValue>
    }

    override val name: String
        get() = "fieldValues"

    /**
     * The JVM descriptor names the erased java.util.Collection, not the element type.
     */
    override fun getSignature() = "getFieldValues()Ljava/util/Collection;"

    override fun getOwner() = Reflection.getOrCreateKotlinClass(AgileColumn::class.java)
}
