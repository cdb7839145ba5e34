/*
 * Gives reflective access to an Agile board's orphansAtTheTop flag, so it can be read or written
 * through a property reference.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileCompanionSimplePropertiesClosure2 : MutablePropertyReference1() {
    override val name: String
        get() = "orphansAtTheTop"

    /**
     * Z in the descriptor is the JVM primitive boolean return.
     */
    override fun getSignature(): String = "getOrphansAtTheTop()Z"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Agile::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Agile).orphansAtTheTop

    /**
     * Only a non-null Boolean passes this cast; null throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Agile).orphansAtTheTop = value as Boolean
    }
}
