/*
 * An event carrying a list of reorder pairs, whose id comes from its event type.
 */
package jetbrains.youtrack.agile.sprint

open class ReorderEvent(
        eventType: SprintIssueEventType? = null,
        open val reorders: List<ReorderPair> = mutableListOf()
) : TypedEvent(eventType) {
    open val id: String
        get() = eventType!!
}
