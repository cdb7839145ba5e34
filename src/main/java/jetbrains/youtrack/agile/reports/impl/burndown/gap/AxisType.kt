/*
 * Names the value type shown on a burndown axis, with a fixed id.
 */
package jetbrains.youtrack.agile.reports.impl.burndown.gap

import jetbrains.youtrack.gaprest.util.SingletonEntity

open class AxisType(
        open val name: String = ""
) : SingletonEntity() {
    override val id = "axisType"
}
