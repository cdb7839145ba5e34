/*
 * Serves a parent entity's collection property as a read-only resource whose elements can be
 * looked up by id on demand through the supplied findById.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

class LazyEntitiesCollectionResource<Type: Entity, Target : Entity>(parent: Type,
                                                                    property: KProperty1<Type, Collection<Target>>,
                                                                    val findById: (String) -> Target,
                                                                    val baseType: KClass<out Target>) :
  ReadOnlySequenceWithSubResources<Type, Target>(parent, property) {

  /**
   * An id lookup does not go through the collection: findById resolves the entity, which then gets
   * the same wrapping as a listed element.
   */
  override fun getElementById(id: String): Any = getElementResource(findById(id))

  override fun getElementResource(element: Target): Any =
    SingleValueWithSubResources(element)
}
