/*
 * Gives reflective access to an Agile board's updateableBy link, so a board's UserGroup can be
 * read or written through a property reference rather than a direct call.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.security.UserGroup
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileCompanionSimpleLinksClosure : MutablePropertyReference1() {
    override val name: String
        get() = "updateableBy"

    /**
     * The JVM getter descriptor: no parameters, returns UserGroup.
     */
    override fun getSignature(): String = "getUpdateableBy()Ljetbrains/charisma/persistent/security/UserGroup;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Agile::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Agile).updateableBy

    /**
     * A null value clears the link; a receiver that is not an Agile fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Agile).updateableBy = value as UserGroup?
    }
}
