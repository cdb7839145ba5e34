/*
 * Passes findById and Target's class into a read-only resource factory that yields collections of
 * Target entities.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

/**
 * Reified Target supplies the class argument, and noinline lets findById be stored as a value.
 */
private inline fun <Type : Entity, reified Target : Entity> lazyEntitiesCollectionResourceFactory(noinline findById: (String) -> Target): ReadOnlyResourceFactory<Type, Collection<Target>> = LazyEntitiesCollectionResourceFactory(findById, Target::class)
