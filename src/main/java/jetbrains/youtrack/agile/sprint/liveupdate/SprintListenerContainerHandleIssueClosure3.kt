/*
 * Builds the server-sent events for one subscription after an issue changes on a sprint board. The
 * result is one of three things: a hide chunk, a removal event, or a cell event optionally
 * followed by a reorder event that names the issue's new predecessor in its cell. The container
 * turns each event into an OutboundEvent.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.sprint.BoardColumn
import jetbrains.youtrack.agile.sprint.CellEvent
import jetbrains.youtrack.agile.sprint.RemovalEvent
import jetbrains.youtrack.agile.sprint.ReorderEvent
import jetbrains.youtrack.agile.sprint.ReorderPair
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.CELL
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.REMOVE
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.REORDER
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.asQuery

import org.glassfish.jersey.media.sse.OutboundEvent

internal class SprintListenerContainerHandleIssueClosure3(private val container: SprintListenerContainer,
                                private val value: Issue,
                                private val column: BoardColumn?,
                                private val swimlaneSettingsLogic: SwimlaneSettingsLogic,
                                private val xdIssue: XdIssue,
                                private val xdSprint: XdSprint,
                                private val issue: Entity) : (Iterable<Entity>?, Subscription, Boolean) -> Iterable<OutboundEvent> {
    /**
     * The hide flag overrides every other case and yields a single hide chunk.
     */
    override fun invoke(matchedIssues: Iterable<Entity>?, subscription: Subscription, hide: Boolean): Iterable<OutboundEvent> =
            if (hide) {
                listOf(container.createHideChunk(subscription, value))
            } else {
                // Computed once here and reused for both the removal event and the cell event.
                val matchesSearch = container.issueMatchesSearch(matchedIssues, value)
                // A null column means the issue sits in no board column, so subscribers are told
                // to remove it.
                if (column == null) {
                    listOf(container.createChunk(subscription, RemovalEvent(
                            value, false, REMOVE, matchesSearch)))
                } else {
                    // The swimlane settings give the row for this issue within this sprint.
                    val row = swimlaneSettingsLogic.getRow(xdIssue, xdSprint)
                    val cellUpdate = container.createChunk(subscription, CellEvent(
                            row, column, value, CELL, matchesSearch))
                    // A reorder is only sent when the subscription sorts and the issue matches its
                    // search. In that case search is assumed to be non-null.
                    if (subscription.hasSorting && matchesSearch) {
                        // Narrows the subscription's search to the column and then to the row,
                        // giving the cell's issues in query order.
                        val cellIssues = row.filterIssues(column.filterIssues(
                                subscription.search!!.asQuery(XdIssue))).entityIterable.toList()
                        val current = cellIssues.indexOf(issue)
                        // An issue at index 0 gets no predecessor. For example, with cellIssues
                        // [A, X, B] and the issue X at index 1, prev is A.
                        val prev = if (current == 0) null else cellIssues[current - 1]
                        val reordering = container.createChunk(subscription, ReorderEvent(REORDER, listOf(ReorderPair(
                                prev?.let { XodusDatabase.wrap(Issue::class.java, it) }, value))))
                        // The cell update comes before the reorder, so the issue is placed in its
                        // cell before it is positioned.
                        listOf(cellUpdate, reordering)
                    } else {
                        listOf(cellUpdate)
                    }
                }
            }
}
