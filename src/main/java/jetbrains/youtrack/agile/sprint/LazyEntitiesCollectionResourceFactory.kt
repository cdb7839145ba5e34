/*
 * Hands out a new LazyEntitiesCollectionResource for each parent and property, passing along the
 * lookup function and base type this factory was built with.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

class LazyEntitiesCollectionResourceFactory<Type: Entity, Target : Entity>(
  val findById: (String) -> Target,
  val baseType: KClass<out Target>) : ReadOnlyResourceFactory<Type, Collection<Target>> {

  override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Collection<Target>>, filter: ((Type, Any?) -> Boolean)?): Any =
    LazyEntitiesCollectionResource(parent, property, findById, baseType)

}
