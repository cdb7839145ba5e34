/*
 * Gives reflective access to an Agile board's estimationField link, so the CustomField used for
 * estimation can be read or written through a property reference rather than a direct call.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.CustomField
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileCompanionSimpleLinksClosure3 : MutablePropertyReference1() {
    override val name: String
        get() = "estimationField"

    /**
     * The JVM getter descriptor: no parameters, returns CustomField.
     */
    override fun getSignature(): String = "getEstimationField()Ljetbrains/charisma/persistence/customfields/CustomField;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Agile::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Agile).estimationField

    /**
     * A null value clears the field; anything else must be a CustomField or the cast fails.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Agile).estimationField = value as CustomField?
    }
}
