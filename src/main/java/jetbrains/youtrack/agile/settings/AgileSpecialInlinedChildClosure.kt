/*
 * On each invoke, builds a delegate with child_wrapper for the given AgileReportSettings property
 * that points to its Agile board.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.helpers.child_wrapper
import kotlin.reflect.KProperty1

class AgileSpecialInlinedChildClosure(private val property: KProperty1<AgileReportSettings, Agile?>) : () -> Delegate<Agile, AgileReportSettings> {

    override fun invoke(): Delegate<Agile, AgileReportSettings> = child_wrapper(AgileReportSettings::class.java, property)
}
