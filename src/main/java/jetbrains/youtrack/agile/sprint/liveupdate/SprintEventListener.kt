/*
 * Keeps, for one sprint, a persistent map from each user to that user's live-update subscriptions,
 * and fans sprint events out to them as server-sent events. New subscriptions are added
 * copy-on-write under a lock, while every sending method walks a read snapshot of the map, checks
 * what the user may see, builds events and passes them to a SubscriptionsQueue built over the same
 * map and lock and closed by use. Issue events are built under the recipient's temporary principal
 * and can be flagged hidden when the user just lost read access. Pings go through the same queue,
 * and close closes every subscription.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.agile.sprint.ReorderPair
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.liveupdate.EntityWrapper
import jetbrains.youtrack.event.liveupdate.SubscriptionsQueue
import jetbrains.youtrack.event.liveupdate.assertStores
import jetbrains.youtrack.event.liveupdate.get
import jetbrains.youtrack.event.liveupdate.wrapped
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.event.persistent.PingHandler
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlin.concurrent.withLock
import kotlin.io.use
import org.glassfish.jersey.media.sse.OutboundEvent
import java.util.concurrent.locks.ReentrantLock

class SprintEventListener(
        val container: SprintListenerContainer,
        val sprint: Entity,
        val agile: TransientEntity
) : PingHandler {

    /**
     * Readers iterate a beginRead snapshot without taking the lock; only addSubscription changes
     * the map, and it does so under the lock.
     */
    val map = Persistent23TreeMap<EntityWrapper, List<Subscription>>()
    private val lock = ReentrantLock()

    /**
     * A second subscription for the same user is appended to that user's list, so each list keeps
     * the order in which subscriptions were added.
     */
    fun addSubscription(user: TransientEntity, subscription: Subscription) {
        assertStores(sprint, user)
        // Holding the lock across beginWrite and endWrite keeps two concurrent adds from both
        // starting from the same version of the map.
        lock.withLock {
            val mutableMap = map.beginWrite()
            val list = mutableMap[user]
            mutableMap.put(user.wrapped, if (list == null) listOf(subscription) else list + subscription)
            mutableMap.endWrite()
        }
    }

    /**
     * Writes messages about reordering for every subscription of this listener
     * to the event stream.
     *
     * @param list reordering
     * @param createChunk function that creates server-sent event for each subscription
     */
    fun writeReorder(list: List<ReorderPair>, createChunk: (Subscription) -> OutboundEvent) {
        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead().forEach { entry ->
                val user = entry.key.entity
                entry.value.forEach { subscription ->
                    if (!subscription.hasSorting) {
                        // The event is sent only if the user may read the order of every pair; if
                        // one moved issue in a two-pair list is unreadable, that subscription gets
                        // nothing, and an empty list passes all and is sent.
                        val canSee = list.all {
                            // A null leading issue needs no check, so only the moved issue is
                            // tested.
                            val leading = it.leading
                            (leading == null || canReadOrder(user, leading)) && canReadOrder(user, it.moved!!)
                        }
                        if (canSee) {
                            queue.doHandleSubscription(sprint, createChunk(subscription), subscription, user)
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a message about an issue to every subscription of this listener
     * to the event stream.
     *
     * @param issue the issue
     * @param createChunk function that creates server-sent event for each subscription
     */
    fun writeForIssue(
            issue: Issue,
            oldProject: EntityId? = null,
            oldGroups: Iterable<EntityId>? = null,
            oldUsers: Iterable<EntityId>? = null,
            createChunk: (Iterable<Entity>?, Subscription, Boolean) -> OutboundEvent) {
        // Which users and subscriptions receive the event, and the hide flag, come from
        // doWriteForIssue; this method only builds one event per subscription.
        doWriteForIssue(issue, oldProject, oldGroups, oldUsers) { queue, subscription, user, hide ->
            val manager = principalManager
            val chunk = try {
                // the chunk is created under the user's principal
                manager.setTemporaryServerPrincipal(user)
                createChunk(subscription.search, subscription, hide)
            } finally {
                manager.unsetTemporaryServerPrincipal()
            }
            queue.doHandleSubscription(sprint, chunk, subscription, user)
        }
    }

    /**
     * Works like writeForIssue, but the callback may return several events, which are queued in
     * order; an empty result queues nothing for that subscription.
     */
    fun writeForIssueMany(
            issue: Issue,
            oldProject: EntityId? = null,
            oldGroups: Iterable<EntityId>? = null,
            oldUsers: Iterable<EntityId>? = null,
            createChunk: (Iterable<Entity>?, Subscription, Boolean) -> Iterable<OutboundEvent>) {
        doWriteForIssue(issue, oldProject, oldGroups, oldUsers) { queue, subscription, user, hide ->
            val manager = principalManager
            val chunks = try {
                // the chunks are created under the user's principal
                manager.setTemporaryServerPrincipal(user)
                createChunk(subscription.search, subscription, hide)
            } finally {
                manager.unsetTemporaryServerPrincipal()
            }
            chunks.forEach { chunk ->
                queue.doHandleSubscription(sprint, chunk, subscription, user)
            }
        }
    }

    fun doWriteForIssue(
            issue: Issue,
            oldProject: EntityId? = null,
            oldGroups: Iterable<EntityId>? = null,
            oldUsers: Iterable<EntityId>? = null,
            queueEvents: (SubscriptionsQueue<Subscription>, Subscription, TransientEntity, Boolean) -> Unit) {
        SubscriptionsQueue(map, lock).use { queue ->
            val oldProjectGetter = oldProject?.let { SprintEventListenerDoWriteForIssueOldProjectGetterClosure1x1x1(it) }
            // Each call to iterator restarts over oldGroups and turns the ids into transient
            // entities one at a time as they are read.
            val oldGroupsGetter = oldGroups?.let {
                {
                    object : Iterable<TransientEntity> {
                        override fun iterator(): Iterator<TransientEntity> {
                            return object : Iterator<TransientEntity> {
                                private val itr = oldGroups.iterator()
                                override fun next(): TransientEntity = itr.next().toTransientEntity(transientEntityStore)
                                override fun hasNext(): Boolean = itr.hasNext()
                            }
                        }
                    }
                }
            }
            val oldUsersGetter = oldUsers?.let { SprintEventListenerDoWriteForIssueOldUsersGetterClosure1x1x1(it) }
            map.beginRead().forEach cycle@{ entry ->
                val user = entry.key.entity
                // A readable issue gives hide false, so the event is sent as visible.
                val canRead = user.canReadIssue(issue.entity)
                // an issue the user can no longer read is still sent, hidden, if the old values made it accessible
                val hide = !canRead && issue.xdEntity.isAccessible(Operation.READ, user.toXd<XdUser>(), oldGroupsGetter, oldUsersGetter, oldProjectGetter)
                // A user who can read the issue neither now nor under the old values is skipped
                // with all their subscriptions.
                if (!canRead && !hide) {
                    return@cycle
                }
                entry.value.forEach { subscription ->
                    queueEvents(queue, subscription, user, hide)
                }
            }
        }
    }

    /**
     * Sends to one user's subscriptions only; returns that list when events were queued, or null
     * when the user has no subscriptions or cannot read the issue.
     */
    fun writeIssueMsg(issue: Issue, user: TransientEntity, createChunk: (Subscription, matchesSearch: Boolean) -> OutboundEvent): List<Subscription>? {
        SubscriptionsQueue(map, lock).use { queue ->
            val subscriptions = map.beginRead()
            val list = subscriptions[user]
            if (list != null && list.isNotEmpty() && user.canReadIssue(issue.entity)) {
                list.forEach {
                    queue.doHandleSubscription(sprint, doCreateChunk(it, issue, createChunk), it, user)
                }
                return list
            }
        }
        return null
    }

    /**
     * Every subscription of every user in the current snapshot is pinged through the queue.
     */
    override fun handlePing() {
        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead().forEach { entry ->
                val user = entry.key.entity
                entry.value.forEach {
                    queue.doHandlePing(sprint, it, user)
                }
            }
        }
    }

    private fun doCreateChunk(subscription: Subscription, issue: Issue, createChunk: (Subscription, Boolean) -> OutboundEvent): OutboundEvent {
        val search = subscription.search
        // A subscription without a search counts as matching every issue.
        val issueMatchesSearch = search?.contains(issue.entity) ?: true
        return createChunk(subscription, issueMatchesSearch)
    }

    /**
     * Subscriptions are closed but left in the map.
     */
    internal fun close() {
        map.beginRead().forEach { entry ->
            entry.value.forEach {
                it.close()
            }
        }
    }
}
