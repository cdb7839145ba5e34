/*
 * Builds a board's swimlane rows from attribute-based swimlane settings, on first access to
 * swimlanes. When the settings are enabled, each setting value up to Board.MAX_ISSUES_PROCESSED
 * becomes a row, arranged by the sprint's stored swimlane order. Otherwise the rows come from
 * getRowsForDisabledSwimlanes. numberOfOrdered repeats the load on each read to refresh its count.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.youtrack.agile.settings.AttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.settings.getRowsForDisabledSwimlanes
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable

open class AttributeBasedSwimlanes(
    board: Board
) : ReadOnlySwimlanes(board) {

    private var _numberOfOrdered: Int = 0

    /**
     * NONE means the initializer runs without synchronization.
     */
    override val swimlanes by lazy(LazyThreadSafetyMode.NONE) {
        val sprint = board.sprint!!
        val agile = sprint.agile!!
        val settings = agile.swimlaneSettings as AttributeBasedSwimlaneSettings
        if (settings.enabled) loadSwimlanes(sprint, settings) else getRowsForDisabledSwimlanes()
    }

    private fun loadSwimlanes(sprint: Sprint, settings: AttributeBasedSwimlaneSettings): Collection<BoardRow> {
        val orderedSwimlanes = OrderedIssuesIterable<BoardRow>(sprint.xdEntity.swimlanesOrder)

        settings.values.take(Board.MAX_ISSUES_PROCESSED).forEach {
            orderedSwimlanes.add(AttributeBasedSwimlane(it, board))
        }
        // Only non-null entries of the manually sorted map are counted, and the count is 0 when
        // the map is null.
        _numberOfOrdered = orderedSwimlanes.getManuallySortedItems()?.values?.filterNotNull()?.size ?: 0
        return orderedSwimlanes.toList()
    }

    override val numberOfOrdered: Int get() {
        val sprint = board.sprint!!
        val agile = sprint.agile!!
        val settings = agile.swimlaneSettings as AttributeBasedSwimlaneSettings
        // The returned rows are discarded, since the call is made only to recompute
        // _numberOfOrdered.
        loadSwimlanes(sprint, settings)

        return _numberOfOrdered
    }
}
