// Stand-in for Xodus-DNQ (kotlinx.dnq.util): the entity type of an Xd class, as a function.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KClass

fun <T : XdEntity> KClass<T>.getEntityType(): XdEntityType<T> = entityType
