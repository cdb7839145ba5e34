/*
 * Models one date-range swimlane, identified by id and bounded by start and end timestamps.
 * filterIssues narrows a query to issues whose filter field falls in that range, and value gives
 * the timestamp written to an issue moved into the lane.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.intersect

open class DateAttributeValue(
        val settings: XdAttributeBasedSwimlaneSettings,
        val id: Long,
        val name: String,
        val start: Long,
        val end: Long
) {
    fun filterIssues(issues: XdQuery<out XdIssue>): XdQuery<XdIssue> {
        val listQuery = settings.filterField.filter(
                dateFieldService.createDatePeriodFieldValue(RangeDatePeriod(start, end)),
                Context(), currentUser.get()
        )
        return issues intersect listQuery.asQuery(XdIssue)
    }

    /**
     * Equality and hash use only id, so two values with the same id but different ranges count as
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is DateAttributeValue && other.id == this.id
    override fun hashCode(): Int = id.toInt()

    /** return the value to set this Date attribute
     */
    val value: Long get() {
        val timestamp = System.currentTimeMillis()
        // For example, with now at 1000, the range 1500..2000 gives 1500, while the range
        // 500..2000 gives 2000.
        return if (start > timestamp) start else end
    }
}
