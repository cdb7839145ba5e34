/*
 * One chart point: a time label and its value, with a fixed id.
 */
package jetbrains.youtrack.agile.reports.impl.burndown.gap

import jetbrains.gap.resource.Entity

class BurndownPoint(
        val time: String = "",
        val value: Float = 0f
) : Entity() {
    val id = "point"
}
