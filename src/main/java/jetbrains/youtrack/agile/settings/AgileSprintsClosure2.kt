package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Gives reflective access to a Sprint's agile link, so the board a sprint belongs to can be read
 * or reassigned through a property reference.
 */
internal object AgileSprintsClosure2 : MutablePropertyReference1() {
    override val name: String
        get() = "agile"

    /**
     * The JVM getter descriptor: no parameters, returns Agile.
     */
    override fun getSignature(): String = "getAgile()Ljetbrains/youtrack/agile/settings/Agile;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Sprint::class.java)

    override fun get(receiver: Any?): Any? = (receiver as Sprint).agile

    /**
     * A null value is accepted by the nullable cast; a receiver that is not a Sprint fails it.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Sprint).agile = value as Agile?
    }
}
