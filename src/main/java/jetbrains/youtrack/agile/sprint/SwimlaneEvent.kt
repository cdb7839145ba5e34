/*
 * Issue event tied to a board swimlane and its leadingIds list.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.sprint.row.BoardRow

open class SwimlaneEvent(
    open val swimlane: BoardRow? = null,
    open val leadingIds: List<Long?> = ArrayList<Long?>(),
    eventType: SprintIssueEventType? = null,
    matchesSearch: Boolean = true
) : IssueEvent(eventType, matchesSearch) {

    /**
     * Throws NullPointerException when swimlane is null, which is its default.
     */
    open val id: String
        get() = swimlane!!.id
}
