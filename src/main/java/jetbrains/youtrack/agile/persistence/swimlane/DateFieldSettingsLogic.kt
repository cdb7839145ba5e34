/*
 * Places an issue in a date-based swimlane on an agile board. Subclasses supply the issue's
 * timestamp through getValue, and the DateAttributeProvider maps it to a swimlane value. Both
 * getSwimlaneId and getRow fall back, to the no-swimlane id and an orphan row, when the timestamp
 * is null or the provider finds no swimlane for it. The swimlane list also comes from the
 * provider, and swimlane order is a SwimlanesDisabledOrder.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.SwimlaneDateAttributeValue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.order.SwimlanesDisabledOrder
import jetbrains.youtrack.agile.sprint.row.AttributeBasedSwimlane
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.DateBasedSwimlanes
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.persistent.XdIssue
import org.joda.time.DateTime

abstract class DateFieldSettingsLogic(override val settings: XdAttributeBasedSwimlaneSettings,
                                      private val attributeProvider: DateAttributeProvider) : SwimlaneSettingsLogic {

    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long {
        val value = getValue(issue)
        return if (value != null) {
            // The provider may return null for a timestamp it has no swimlane for, so the elvis
            // keeps that case on the same fallback id as a missing value.
            getAttributeProvider().fromTimestamp(value)?.id
                    ?: XdSwimlaneSettings.NO_SWIMLANE_ID
        } else {
            XdSwimlaneSettings.NO_SWIMLANE_ID
        }
    }

    /**
     * Truncates to the first day of the month at midnight in the default time zone, so a timestamp
     * on the 17th at 14:30 becomes the 1st at 00:00 of that month.
     */
    protected fun getMonth(time: Long): DateTime =
            DateTime(time).withDayOfMonth(1).withMillisOfDay(0)

    /**
     * Gets value for issue
     */
    protected abstract fun getValue(issue: XdIssue): Long?

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow {
        val value = getValue(issue)
        if (value != null) {
            val swimlane = getAttributeProvider().fromTimestamp(value)
            // Same fallback as getSwimlaneId: a null value or an unmatched timestamp both give an
            // OrphanRow.
            return if (swimlane != null) {
                AttributeBasedSwimlane(SwimlaneDateAttributeValue(swimlane), sprint)
            } else {
                OrphanRow(sprint)
            }
        }

        return OrphanRow(sprint)
    }

    override fun getSwimlanes(board: Board): BoardSwimlanes = DateBasedSwimlanes(board, this)

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> = SwimlanesDisabledOrder(board)
    /**
     * Read from the provider on each access.
     */
    val swimlanes: List<DateAttributeValue>
        get() = getAttributeProvider().getAttributeValuesForTimestamp()

    fun getAttributeProvider(): DateAttributeProvider = attributeProvider
}
