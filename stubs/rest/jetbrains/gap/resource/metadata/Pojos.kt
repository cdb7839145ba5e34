// Stand-in for the YouTrack tracker's REST framework: values of request-body entities.
@file:JvmName("Pojos")

package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import kotlin.reflect.KProperty

/** The value a request body gave for [property], or the empty value of its type when it gave none. */
fun pojoValue(entity: Entity, property: KProperty<*>): Any? {
    val values = entity.gapProvided!!
    if (values.containsKey(property.name)) return values[property.name]
    if (property.returnType.isMarkedNullable) return null
    return when (property.returnType.classifier) {
        Boolean::class -> false
        Int::class -> 0
        Long::class -> 0L
        String::class -> ""
        else -> if (Iterable::class.java.isAssignableFrom((property.returnType.classifier as? kotlin.reflect.KClass<*>)?.java ?: Any::class.java)) mutableListOf<Any?>() else null
    }
}
