/*
 * Carries a backlog subscription request: a subscribe flag, an event source ticket id and a query,
 * all defaulting to false or empty, plus an issue node list.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.youtrack.gaprest.util.SingletonEntity

public open class BacklogSubscriptionBean(subscribe: Boolean = false, eventSourceTicketId: String = "", query: String = "") : SingletonEntity() {
    open val subscribe: Boolean
    open val eventSourceTicketId: String
    open val query: String
    open val nodes: List<IssueNode>

    init {
        this.subscribe = subscribe
        this.eventSourceTicketId = eventSourceTicketId
        this.query = query
        // nodes is not taken from the constructor and is set to an empty list here.
        nodes = listOf<IssueNode>()
    }
}
