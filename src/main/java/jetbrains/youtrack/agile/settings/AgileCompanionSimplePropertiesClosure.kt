/*
 * Gives reflective access to an Agile board's updateableByProjectBased flag, so it can be read or
 * written through a property reference.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileCompanionSimplePropertiesClosure : MutablePropertyReference1() {
    override val name: String
        get() = "updateableByProjectBased"

    /**
     * The trailing Z marks a primitive boolean return in the JVM descriptor.
     */
    override fun getSignature(): String = "getUpdateableByProjectBased()Z"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Agile::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Agile).updateableByProjectBased

    /**
     * The cast is non-null, so passing null fails instead of clearing the flag.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Agile).updateableByProjectBased = value as Boolean
    }
}
