/*
 * Builds read-only board swimlanes, one per entry in the date-field settings, built lazily on
 * first read.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.youtrack.agile.persistence.swimlane.DateFieldSettingsLogic
import jetbrains.youtrack.agile.settings.SwimlaneDateAttributeValue
import jetbrains.youtrack.agile.sprint.Board

open class DateBasedSwimlanes(board: Board, private val settings: DateFieldSettingsLogic) : ReadOnlySwimlanes(board) {
    /**
     * Built once on first access, without locking, so concurrent first reads may each run
     * loadSwimlanes.
     */
    override val swimlanes by lazy(LazyThreadSafetyMode.NONE) { loadSwimlanes() }
    /**
     * No swimlane here counts as ordered.
     */
    override val numberOfOrdered: Int get() = 0
    
    private fun loadSwimlanes(): Collection<BoardRow> {
        // Keeps the order of settings.swimlanes; an empty list gives no rows.
        return settings.swimlanes.map { AttributeBasedSwimlane(SwimlaneDateAttributeValue(it), board) }
    }
    
}
