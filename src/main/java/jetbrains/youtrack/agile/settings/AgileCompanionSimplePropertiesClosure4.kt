/*
 * Gives reflective access to an Agile board's colorizeCustomFields flag, so it can be read or
 * written through a property reference.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileCompanionSimplePropertiesClosure4 : MutablePropertyReference1() {
    override val name: String
        get() = "colorizeCustomFields"

    /**
     * Z marks a primitive boolean getter in the JVM descriptor.
     */
    override fun getSignature(): String = "getColorizeCustomFields()Z"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Agile::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Agile).colorizeCustomFields

    /**
     * Writing null fails the non-null cast, even though reading can fall back to a default.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Agile).colorizeCustomFields = value as Boolean
    }
}
