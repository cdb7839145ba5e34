/*
 * On each call, builds a delegate that leads from a sprint to its Agile parent through the chosen
 * Agile property, using parent_many_wrapper.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import kotlin.reflect.KProperty1

class SprintSpecialInlinedParentManyClosure(val property: KProperty1<Agile, *>) : () -> Delegate<Sprint, Agile> {
    override fun invoke(): Delegate<Sprint, Agile> {
        return parent_many_wrapper(Agile::class.java, property)
    }
}
