/*
 * Gives reflective access to an Agile board's hideOrphansSwimlane flag, so it can be read or
 * written through a property reference.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileCompanionSimplePropertiesClosure3 : MutablePropertyReference1() {
    override val name: String
        get() = "hideOrphansSwimlane"

    /**
     * The descriptor ends in Z, the JVM primitive boolean type.
     */
    override fun getSignature(): String = "getHideOrphansSwimlane()Z"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Agile::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Agile).hideOrphansSwimlane

    /**
     * The non-null cast rejects null, so the flag can't be unset this way.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Agile).hideOrphansSwimlane = value as Boolean
    }
}
