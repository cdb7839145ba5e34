/*
 * Gives reflective access to an Agile board's backlog link, so the board's SavedQuery can be read
 * or replaced through a property reference rather than a direct call.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.issueFolders.SavedQuery
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileCompanionSimpleLinksClosure2 : MutablePropertyReference1() {
    override val name: String
        get() = "backlog"

    /**
     * The JVM getter descriptor: no parameters, returns SavedQuery.
     */
    override fun getSignature(): String = "getBacklog()Ljetbrains/charisma/persistent/issueFolders/SavedQuery;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Agile::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Agile).backlog

    /**
     * A null value is accepted by the nullable cast; a non-SavedQuery value fails it.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Agile).backlog = value as SavedQuery?
    }
}
