/*
 * Handles a POST that turns the backlog part of the current user's agile subscription on or off.
 * The subscription is found by the event-source ticket id among that user's subscriptions for this
 * board. Unsubscribing clears its backlog subscription. Subscribing does three things: it resolves
 * the posted nodes to Issue entities the user may read, with their match flags; it loads the
 * backlog issues in order for the optional query; and it builds a new backlog subscription from
 * both. The response echoes the resulting subscribe flag and the ticket id.
 */
package jetbrains.youtrack.agile.rest

import java.util.concurrent.ConcurrentHashMap

import javax.ws.rs.POST

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.charisma.persistent.issue.IssueTreeLoader
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.sprintListenerContainer
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.getSession
import jetbrains.youtrack.gaprest.exception.LocalizedNotFoundException
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.gaprest.exception.throwPropertyRequiredException
import jetbrains.youtrack.gaprest.transientEntityStore

class AgileBacklogSubscriptionResource(val agile: Agile) : Resource<Entity> {

    @POST
    fun updateSubscription(value: BacklogSubscriptionBean): BacklogSubscriptionBean {
        value.require(BacklogSubscriptionBean::subscribe)
        value.require(BacklogSubscriptionBean::eventSourceTicketId)
        val eventSourceTicketId = value.eventSourceTicketId
        // An empty ticket id is treated the same as a missing one and ends in the
        // property-required error in the else branch.
        if (eventSourceTicketId.isNotEmpty()) {
            val loggedInUser = loggedInUser
            val transientEntityStore = transientEntityStore
            val sprintListenerContainer = sprintListenerContainer
            val issuePersistentClass = transientEntityStore.getCachedPersistentClassInstance("Issue") as IssueImpl
            // The lookup is limited to the logged-in user's subscriptions on this board, so
            // another user's ticket id ends in the not-found error.
            val agileSubscription = Sprint.findSubscription(sprintListenerContainer.getAgileSubscriptions(agile.entity, loggedInUser), eventSourceTicketId)
                    ?: throw LocalizedNotFoundException("Subscription.no_subscription_for_ticket_id", eventSourceTicketId)

            return (if (!value.subscribe) {
                // Unsubscribing when no backlog subscription exists is an error rather than a
                // silent no-op.
                agileSubscription.backlogSubscription?.let {
                    agileSubscription.backlogSubscription = null
                } ?: throw LocalizedNotFoundException("Subscription.no_backlog_subscription_for_ticket_id", eventSourceTicketId)
                // This branch is only reached when subscribe is false, so the response reports
                // false.
                value.subscribe
            } else {
                value.require(BacklogSubscriptionBean::nodes)
                val nodes: List<IssueNode> = value.nodes
                // Keyed by entity, so when two nodes name the same issue, the later node's match
                // flag wins.
                val issuesWithMatches = ConcurrentHashMap<jetbrains.exodus.entitystore.Entity, Boolean>(nodes.size)
                nodes.forEach { node ->
                    node.require(IssueNode::id)
                    node.require(IssueNode::matches)
                    try {
                        getSession(transientEntityStore).let { session ->
                            session.getEntity(session.toEntityId(node.id)).let {
                                // Entities of another type, or issues the user cannot read, are
                                // dropped without an error, so the subscription may cover fewer
                                // issues than were posted.
                                if (it.type == "Issue" && issuePersistentClass.isAccessible(jetbrains.youtrack.core.security.Operation.READ, loggedInUser, it)) {
                                    issuesWithMatches[it] = node.matches
                                }
                            }
                        }
                    } catch (ignore: EntityRemovedInDatabaseException) {
                    }
                }

                // An empty query is used when the client sent none.
                val query = if (value.provides(BacklogSubscriptionBean::query)) value.query else ""
                val issues = issuesWithMatches.entries.map { IssueNode(it.key) }
                // Requires the board to have a backlog; the !! throws when it has none.
                IssueTreeLoader.getOrderProvider(agile.backlog!!.entity, query)
                        .getIssues(loggedInUser, Context(), true).let {
                            agileSubscription.backlogSubscription = SubscribingBacklogTreeResource.createBacklogSubscription(agile, issuesWithMatches, agileSubscription, it, issues)
                        }
                true
            }).let { BacklogSubscriptionBean(it, eventSourceTicketId) }
        } else {
            throwPropertyRequiredException(BacklogSubscriptionBean::eventSourceTicketId)
        }
    }
}
