/*
 * Gives reflective access to an Agile board's flatBacklog flag, so it can be read or written
 * through a property reference.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileCompanionSimplePropertiesClosure5 : MutablePropertyReference1() {
    override val name: String
        get() = "flatBacklog"

    /**
     * The Z suffix is the JVM primitive boolean return type.
     */
    override fun getSignature(): String = "getFlatBacklog()Z"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Agile::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Agile).flatBacklog

    /**
     * Only a non-null Boolean is accepted; null fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Agile).flatBacklog = value as Boolean
    }
}
