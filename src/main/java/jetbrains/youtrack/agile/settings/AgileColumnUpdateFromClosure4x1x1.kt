/*
 * Exposes the id of AgileColumnFieldValue as a read-only property reference; extending
 * PropertyReference1 gives it no set, so the id can only be read.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Reference to AgileColumnFieldValue.id, used by AgileColumn.updateFrom
internal object AgileColumnUpdateFromClosure4x1x1 : PropertyReference1() {

    /**
     * A receiver of any other type, or null, fails the cast with an exception.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as AgileColumnFieldValue).id
    }

    override val name: String
        get() = "id"

    override fun getSignature(): String = "getId()Ljava/lang/String;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(AgileColumnFieldValue::class.java)
}
