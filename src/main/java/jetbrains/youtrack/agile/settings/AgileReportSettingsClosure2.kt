/*
 * Gives reflective access to the agile link of AgileReportSettings, so the settings' owning board
 * can be read or changed through a property reference.
 */
package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileReportSettingsClosure2 : MutablePropertyReference1() {
    override val name: String
        get() = "agile"

    /**
     * The JVM getter descriptor: no parameters, returns Agile.
     */
    override fun getSignature(): String = "getAgile()Ljetbrains/youtrack/agile/settings/Agile;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(AgileReportSettings::class.java)

    override fun get(receiver: Any?): Any? = (receiver as AgileReportSettings).agile

    /**
     * Null is accepted by the nullable cast; a receiver that is not an AgileReportSettings throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AgileReportSettings).agile = value as Agile?
    }
}
