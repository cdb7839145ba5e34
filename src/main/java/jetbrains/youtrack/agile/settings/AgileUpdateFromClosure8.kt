package jetbrains.youtrack.agile.settings

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KMutableProperty1

/**
 * Reflective mutable reference to the [Agile.name] property.
 */
internal class AgileUpdateFromClosure8
    constructor() : MutablePropertyReference1() {

        companion object {
            @JvmField
            val INSTANCE: KMutableProperty1<*, *> = AgileUpdateFromClosure8()
        }

        override fun get(receiver: Any?): Any? {
            return (receiver as Agile).name
        }

        override fun set(receiver: Any?, value: Any?) {
            (receiver as Agile).name = value as String?
        }

        override val name: String
            get() {
                return "name"
            }

        override fun getSignature(): String? {
            return "getName()Ljava/lang/String;"
        }

        override fun getOwner(): KDeclarationContainer? {
            return Reflection.getOrCreateKotlinClass(Agile::class.java)
        }
    }
