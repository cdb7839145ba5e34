/*
 * Keeps one live-update listener per sprint and uses it to push server-sent events to board and
 * backlog subscribers when issues change. Clients get a ticket from createEventSourceTicket;
 * opening the stream creates or reuses the sprint's SprintEventListener and adds a subscription
 * with a precomputed issue search. Incoming events reach invoke, and the handle* methods then turn
 * issue changes into JSON chunks through createChunk, filtered per subscription by
 * issueMatchesSearch. Backlog subscriptions are indexed by project and keep a snapshot of the
 * issues the client has seen, which onBacklogSubscription updates after each successful send. All
 * three registries are persistent maps that are read without locking and written only while
 * holding the shared lock.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import java.util.ArrayList
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.ws.rs.core.MediaType
import jetbrains.charisma.context.ContextData
import jetbrains.charisma.context.ReorderData
import jetbrains.charisma.eventSource.eventSourceBus
import jetbrains.charisma.eventSource.omitEventNames
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.IEntityContainer
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.smartui.content.Timings
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.xodus.lang.get
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getColumnFieldValue
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.BacklogAddOrUpdateEvent
import jetbrains.youtrack.agile.sprint.BacklogHideEvent
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.IssueEvent
import jetbrains.youtrack.agile.sprint.MessageEvent
import jetbrains.youtrack.agile.sprint.ReEstimateEvent
import jetbrains.youtrack.agile.sprint.RemovalEvent
import jetbrains.youtrack.agile.sprint.ReorderEvent
import jetbrains.youtrack.agile.sprint.ReorderEventType
import jetbrains.youtrack.agile.sprint.ReorderPair
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.SprintIssueEventType
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.BACKLOG_ADD
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.BACKLOG_HIDE
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.BACKLOG_ISSUE_MESSAGE
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.BACKLOG_UPDATE
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.HIDE
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.ISSUE_MESSAGE
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.REESTIMATE
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.REMOVE
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.SUBTASKS
import jetbrains.youtrack.agile.sprint.SprintIssueEventType.SWIMLANE
import jetbrains.youtrack.agile.sprint.SubtasksEvent
import jetbrains.youtrack.agile.sprint.SwimlaneEvent
import jetbrains.youtrack.agile.sprint.TypedEvent
import jetbrains.youtrack.agile.sprint.logic.QuerySprintLogic
import jetbrains.youtrack.agile.sprint.logic.XdSprintLogic
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl
import jetbrains.youtrack.event.liveupdate.EntityWrapper
import jetbrains.youtrack.event.liveupdate.SubscriptionsQueue
import jetbrains.youtrack.event.liveupdate.assertStores
import jetbrains.youtrack.event.liveupdate.get
import jetbrains.youtrack.event.liveupdate.liveUpdateLog
import jetbrains.youtrack.event.liveupdate.wrapped
import jetbrains.youtrack.event.persistent.EventConsumerListener
import jetbrains.youtrack.event.persistent.InMemoryEvent
import jetbrains.youtrack.event.persistent.MessageDTO
import jetbrains.youtrack.event.persistent.PingHandler
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.contains
import jetbrains.youtrack.gaprest.db.helpers.kt
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.parent
import kotlin.concurrent.withLock
import kotlinx.dnq.toXd
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging
import org.glassfish.jersey.media.sse.OutboundEvent
import org.springframework.stereotype.Component
import webr.framework.controller.WebLocalScope

@Component
class SprintListenerContainer : EventConsumerListener {
    /**
     * The KLogging base supplies the logger used when a backlog search check fails in
     * onBacklogSubscription.
     */
    companion object : KLogging() {
        /**
         * Sprints are collected lazily, so the filters run only when the caller iterates the
         * result; explicit sprints come first, followed by implicit sprints from each agile in
         * turn.
         */
        fun getAllIssueSprints(
                issue: TransientEntity,
                project: Entity,
                ignoreQuery: Boolean,
                accept: ((XdAgile) -> Boolean)? = null
        ): Sequence<XdSprint> {
            val xdIssue = issue.toXd<XdIssue>()
            // The AtomicReference serves as a mutable holder for the growing sequence, and the
            // same reference is also handed to the parent filter below.
            val result = AtomicReference<Sequence<XdSprint>?>(SprintImpl.getIssueExplicitSprints(issue).asQuery(XdSprint).asSequence())
            // With no accept predicate, explicit sprints are kept unfiltered.
            if (accept != null) {
                result.set(result.get()!!.filter(SprintListenerContainerCompanionGetAllIssueSprintsInlinedWithLambda1(issue, accept, project, ignoreQuery)))
            }

            val parent = xdIssue.parent

            // Selects the agiles linked to the issue's project whose second condition is not true;
            // only these can add implicit sprints.
            val agiles = XdAgile.query(
                    (SprintListenerContainerCompanionGetAllIssueSprintsClosure1x2 contains project.toXd()) and
                            (SprintListenerContainerCompanionGetAllIssueSprintsClosure1x3 ne true)
            ).asIterable()
            for (agile in agiles) {
                if (accept != null && !accept(agile)) {
                    continue
                }
                // Only agiles whose sprint logic is query based yield implicit sprints; agiles
                // with any other logic are skipped here.
                val sprintLogic = (agile.sprintLogic as? QuerySprintLogic) ?: continue
                val swimlanesLogic = agile.swimlaneSettingsLogic

                // ignoreQuery chooses the variant that finds the issue's sprints without applying
                // the board query.
                val implicitSprints = if (ignoreQuery) sprintLogic.getIssueSprintsIgnoreQuery(xdIssue) else sprintLogic.getIssueSprints(xdIssue)
                // Top-level issues take every implicit sprint, while subtasks pass through an
                // extra filter that also sees the sprints collected so far.
                result.set(result.get()!! + if (parent == null) {
                    implicitSprints.asSequence()
                } else {
                    implicitSprints.asSequence()
                            .filter(SprintListenerContainerCompanionGetAllIssueSprintsInlinedWithLambda2(sprintLogic, swimlanesLogic, agile, xdIssue, result, parent, issue, accept, project, ignoreQuery))
                })
            }
            return result.get()!!
        }
    }

    /**
     * A listener is stored both by sprint and in its agile's list, so distinct() keeps a listener
     * that appears twice from being pinged twice.
     */
    override val pingHandlers: Collection<PingHandler>
        get() = sprintToListener.beginRead().map { it.value } .plus(agileToListeners.beginRead().flatMap { it.value }).distinct()

    /**
     * Events with no context or no bean container are logged at debug level and dropped; otherwise
     * the payload is handled in a transactional scope and the elapsed time is logged.
     */
    override fun invoke(event: InMemoryEvent) {
        val context = event.context
        if (context == null) {
            liveUpdateLog.debug(SprintListenerContainerInvokeClosure2)
            return
        }

        val beanContainer = WebLocalScope.CONTAINER_HOLDER.get(context)
        if (beanContainer == null) {
            liveUpdateLog.debug(SprintListenerContainerInvokeClosure1x1(context))
            return
        }

        val payload = event.payload
        liveUpdateLog.debug(SprintListenerContainerInvokeClosure1x2(payload, context))

        val timings = Timings()
        beanContainer.gapTransactionalInScope(SprintListenerContainerInvokeInlinedLetLambda1(timings, payload, this, event))

        liveUpdateLog.debug(SprintListenerContainerInvokeClosure1x4(timings))
    }

    /**
     * One listener per sprint, keyed by the wrapped sprint entity; readers take a snapshot with
     * beginRead, and writers must hold lock.
     */
    val sprintToListener =  Persistent23TreeMap<EntityWrapper, SprintEventListener>()
    /**
     * Lists every listener created for the sprints of an agile; entries are added only by
     * getOrCreateListener and removed only by close.
     */
    internal val agileToListeners =  Persistent23TreeMap<EntityWrapper, List<SprintEventListener>>()
    /**
     * For each project, backlog subscriptions keyed by the identity of their snapshot map, so two
     * subscriptions with equal snapshot contents remain separate entries.
     */
    private val backlogSubscriptions = Persistent23TreeMap<EntityWrapper, IdentityHashMap<Map<Entity, Boolean>, BacklogSubscription>>()

    private val lock = ReentrantLock()

    /**
     * Double-checked creation: the lock-free snapshot read handles the common case, and the key is
     * read again under the lock so that two concurrent callers cannot both create a listener for
     * one sprint.
     */
    fun getOrCreateListener(sprint: TransientEntity, agile: TransientEntity): SprintEventListener {
        var listener = sprintToListener.beginRead()[sprint]
        if (listener == null) {
            lock.withLock {
                val sprintToListenerWriter = sprintToListener.beginWrite()
                listener = sprintToListenerWriter[sprint]
                if (listener == null) {
                    listener = SprintEventListener(this, sprint, agile).also {
                        sprintToListenerWriter.put(sprint.wrapped, it)
                    }
                    // The lock is already held here; ReentrantLock allows the nested acquisition,
                    // so this inner block does not deadlock.
                    lock.withLock {
                        val agileToListenerWriter = agileToListeners.beginWrite()
                        val list = agileToListenerWriter[agile]
                        // A new list is built with plus rather than changing the stored list, so
                        // readers of older snapshots see no change.
                        agileToListenerWriter.put(agile.wrapped, list?.plus(listener!!) ?: listOf(listener!!))
                        agileToListenerWriter.endWrite()
                    }
                } else {
                    // When another caller already created the listener, this checks that the
                    // cached sprint and the passed one belong to matching stores.
                    listener!!.sprint.assertStores(sprint)
                }
                sprintToListenerWriter.endWrite()
            }
        }
        return listener!!
    }

    /**
     * Returns all of the user's subscriptions across every sprint listener of the agile, or an
     * empty collection when the agile has no listeners.
     */
    public fun getAgileSubscriptions(agile: TransientEntity, user: TransientEntity): Collection<Subscription> {
        return agileToListeners.beginRead()[agile]?.map { it.map.beginRead()[user] ?: emptyList() }?.flatten() ?: emptyList()
    }

    /**
     * The search and sort are computed now, when the ticket is issued, and captured by the
     * callback; the listener and subscription are created only when the client opens the stream.
     */
    public fun createEventSourceTicket(sprint: TransientEntity, user: TransientEntity, query: String?): String {
        val sprintXd = sprint.toXd<XdSprint>()
        val xdAgile = sprintXd.agile
        val agile = xdAgile.entity as TransientEntity
        val sprintLogic = xdAgile.sprintLogic
        var sortProperties = sprintLogic.sortProperties
        var searchQuery: Iterable<Entity>? = null
        if (query != null) {
            val context = Context()
            val searchResult = parser.parse(xdAgile.projects.entityIterable, query, context)
            // A sort given in the query overrides the agile's default sort, but only when it is
            // non-empty.
            val searchSort = parseResultUtil.getSortProperties(searchResult, null, false)
            if (searchSort.isNotEmpty()) {
                sortProperties = searchSort
            }
            searchQuery = requestBuilderFactory.newRequestBuilder(searchResult, context).issues()
        }
        // Explicit sprints without any sort yield null, so the search is not narrowed to the
        // sprint; implicit sprints are always narrowed to their issues.
        val sprintIssues = if (sprintLogic.isExplicit) {
            if (sortProperties.isNotEmpty()) {
                sprintLogic.getExplicitIssues(sprintXd)
            } else {
                null
            }
        } else {
            sprintLogic.getImplicitIssues(sprintXd)
        }
        sprintIssues?.let {
            val permittedSprintIssues = permissions.excludeDraftsAndDeleted(it.entityIterable)
            // With no user query, the permitted sprint issues become the search by themselves;
            // otherwise the two are intersected.
            searchQuery = if (searchQuery == null) {
                permittedSprintIssues
            } else {
                agile.store.queryEngine.intersect(searchQuery!!, permittedSprintIssues)
            }
        }
        // For example, with no query and an explicit unsorted sprint, searchQuery stays null here,
        // and issueMatchesSearch then treats every issue as a match.
        if (sortProperties.isNotEmpty()) {
            searchQuery = parseResultUtil.sort(searchQuery, sortProperties, null)
        }
        return eventSourceBus.createTicket { output, uriInfo, id ->
                    getOrCreateListener(sprint, agile).addSubscription(user,
                            SubscriptionImpl(output,
                                    this,
                                    uriInfo.omitEventNames,
                                    id,
                                    sprint,
                                    user,
                                    searchQuery,
                                    sortProperties.isNotEmpty()))
                }
    }

    /**
     * The subscription is registered under each of its projects, and an existing per-project map
     * is reused, so the same snapshot map object replaces its earlier entry.
     */
    public fun subscribe(subscription: BacklogSubscription) {
        lock.withLock {
            val writer = backlogSubscriptions.beginWrite()
            subscription.projects.forEach {
                val entityWrapper = EntityWrapper(it as TransientEntity)
                val projectMap = writer.get(entityWrapper)
                        ?: IdentityHashMap<Map<Entity, Boolean>, BacklogSubscription>().also { writer.put(entityWrapper, it) }
                projectMap.put(subscription.snapshotIssues, subscription)
            }
            writer.endWrite()
        }
    }

    /**
     * Removes the subscription from each of its projects and drops a project entry once it is
     * empty.
     */
    public fun unsubscribe(subscription: BacklogSubscription) {
        lock.withLock {
            val writer = backlogSubscriptions.beginWrite()
            doUnsubscribe(writer, subscription)
            writer.endWrite()
        }
    }

    /**
     * Receives the pairs returned by a failed queue write and unregisters only those that have a
     * backlog part.
     */
    private fun expireBacklogSubscriptions(subscriptions: List<Pair<TransientEntity, Subscription>>) {
        lock.withLock {
            val subscriptionMapWriter = backlogSubscriptions.beginWrite()
            subscriptions.forEach { it.second.backlogSubscription?.let { doUnsubscribe(subscriptionMapWriter, it) } }
            subscriptionMapWriter.endWrite()
        }
    }

    /**
     * Caller must hold lock and commit the writer; only this subscription's entry is removed, and
     * other subscriptions on the same projects are kept.
     */
    private fun doUnsubscribe(backlogSubscriptionsWriter: Persistent23TreeMap.MutableMap<EntityWrapper, IdentityHashMap<Map<Entity, Boolean>, BacklogSubscription>>, subscription: BacklogSubscription) {
        subscription.projects.forEach {
            val entityWrapper = EntityWrapper(it as TransientEntity)
            val projectMap = backlogSubscriptionsWriter[entityWrapper]
            projectMap?.remove(subscription.snapshotIssues)
            if (projectMap?.isEmpty() == true) {
                backlogSubscriptionsWriter.remove(entityWrapper)
            }
        }
    }

    /**
     * Unlike doUnsubscribe, this drops the entire project entry, so every backlog subscription on
     * those projects goes with it.
     */
    private fun doUnsubscribeAll(backlogSubscriptionsWriter: Persistent23TreeMap.MutableMap<EntityWrapper, IdentityHashMap<Map<Entity, Boolean>, BacklogSubscription>>, subscription: BacklogSubscription) {
        subscription.projects.forEach {
            val entityWrapper = EntityWrapper(it as TransientEntity)
            backlogSubscriptionsWriter.remove(entityWrapper)
        }
    }

    /**
     * Copies the values into a new set from a read snapshot, giving an empty set for projects with
     * no subscribers.
     */
    internal fun getBacklogSubscriptions(project: TransientEntity): Set<BacklogSubscription> {
        val result = hashSetOf<BacklogSubscription>()
        backlogSubscriptions.beginRead()[project]?.forEach { result.add(it.value) }
        return result
    }

    /**
     * matchesBacklog is passed through to the removal event unchanged; the search match is worked
     * out separately for each subscription.
     */
    internal fun handleIssueRemove(issue: Entity, matchesBacklog: Boolean, listener: SprintEventListener) {
        val value = issue.asIssue
        listener.writeForIssue(value, createChunk = { it, subscription, _ ->
            createRemoveChunk(it, subscription, matchesBacklog, value)
        })
    }

    /**
     * The old and new estimates are sent as given, together with whether the issue is in each
     * subscription's search.
     */
    internal fun handleIssueReEstimate(issue: Entity, old: Any?, new: Any?, listener: SprintEventListener) {
        val value = issue.asIssue
        listener.writeForIssue(value, createChunk =  {it, subscription, _ ->
            createChunk(subscription, ReEstimateEvent(value, old, new, REESTIMATE, issueMatchesSearch(it, value)))
        })
    }

    /**
     * Entries that are not ReorderData are ignored; a null leading issue yields a pair with no
     * leading element.
     */
    internal fun handleReorder(type: ReorderEventType, data: List<ContextData>, listener: SprintEventListener) {
        val pairs = ArrayList<ReorderPair>(data.size)
        data.forEach {
            if (it is ReorderData) {
                val store = transientEntityStore
                pairs.add(ReorderPair(it.leading?.let { it.wrap(store) }, it.moved.wrap(store)))
            }
        }
        // A single ReorderEvent holding all pairs is built for each subscription.
        listener.writeReorder(pairs) {
            createChunk(it, ReorderEvent(type.evt, pairs))
        }
    }

    /**
     * Returns whatever writeIssueMsg returns; the match flag comes from the listener rather than
     * from issueMatchesSearch.
     */
    internal fun handleMessage(issue: Entity, user: TransientEntity, messages: List<String>, listener: SprintEventListener): List<Subscription>? {
        val value = issue.asIssue
        return listener.writeIssueMsg(value, user, createChunk = { subscription, matchesSearch ->
            createChunk(subscription, MessageEvent(value, messages, ISSUE_MESSAGE, matchesSearch))
        })
    }

    internal fun handleIssueSubtasks(issue: Entity, listener: SprintEventListener) {
        val value = issue.asIssue
        listener.writeForIssue(value, createChunk = { it, subscription, _ ->
            createChunk(subscription, SubtasksEvent(issue.asIssue, SUBTASKS, issueMatchesSearch(it, value)))
        })
    }

    /**
     * Deleted issues become removal chunks; otherwise the issue is sent as a swimlane or as a
     * card, and only when the sprint's agile exists and has a valid status.
     */
    internal fun handleIssue(issue: Entity, sprint: Sprint, listener: SprintEventListener, project: EntityId?, groups: Iterable<EntityId>?, users: Iterable<EntityId>?) {
        val value = issue.asIssue
        if (issue["deleted"] == true) {
            listener.writeForIssue(value, createChunk = { it, subscription, _ ->
                createRemoveChunk(it, subscription, false, value)
            })
        } else {

            val xdSprint = sprint.xdEntity
            val agile = xdSprint.agile
            val xdIssue = value.xdEntity
            val agileEntity = AssociationSemantics.getToOne(sprint.entity, "agile").kt<Agile>()
            if (agileEntity != null && agileEntity.status.valid) {
                val swimlaneLogic = agile.swimlaneSettingsLogic
                if (swimlaneLogic.isSwimlane(xdIssue)) {
                    val leadingIds = getLeadingIds(value, agileEntity, sprint)
                    // The hide flag set by the listener makes the swimlane be sent as a HIDE
                    // removal rather than as an update.
                    listener.writeForIssue(value, project, groups, users, createChunk = { it, subscription, hide ->
                        if (hide) {
                            createHideChunk(subscription, value)
                        } else {
                            createChunk(subscription, SwimlaneEvent(swimlaneLogic.asSwimlane(xdIssue, xdSprint, it), leadingIds, SWIMLANE, issueMatchesSearch(it, value)))
                        }
                    })
                } else {
                    // Finds the issue's current column by comparing names without regard to case:
                    // a value "Review" matches a column whose field values include "review";
                    // without a value, oldColumn is null.
                    val columnFieldValue = agile.getColumnFieldValue(xdIssue)
                    val oldColumn = columnFieldValue?.let { oldColumnFieldValue ->
                        val name = oldColumnFieldValue.name
                        Board.getColumns(xdSprint).find {
                            it.agileColumn?.fieldValues?.map { it.name?.toLowerCase() }?.contains(name.toLowerCase()) ?: false
                        }

                    }
                    listener.writeForIssueMany(value, project, groups, users,
                            SprintListenerContainerHandleIssueClosure3(this, value, oldColumn, swimlaneLogic, xdIssue, xdSprint, issue))
                }
            }
        }
    }

    /**
     * Returns the ids that come before the issue in swimlane order, a single -1 when the issue
     * comes first, or an empty list when it is not among the sprint's swimlanes.
     */
    private fun getLeadingIds(issue: Issue, agileEntity: Agile, sprint: Sprint): List<Long> {
        val ids = OrderedIssuesIterable<Issue>(sprint.swimlanesOrder)

        val owner = agileEntity.owner!!.entity
        val manager = principalManager
        // The sprint logic is read as the agile's owner, and the finally block restores the
        // principal even if reading it throws.
        val sprintLogic: XdSprintLogic = try {
            manager.setTemporaryServerPrincipal(owner)
            agileEntity.xdEntity.sprintLogic
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }

        // Only issues accepted as swimlanes by the agile's swimlane settings are added to the
        // ordered ids.
        agileEntity.xdEntity.swimlaneSettingsLogic.filterSwimlanes(
                sprintLogic.getIssues(sprint.xdEntity),
                true
        ).asIterable().forEach {
            ids.add(XodusDatabase.wrap(Issue::class.java, it.entity))
        }

        // Worked example: for reversedIds [5, 3, 9] and issue 3, the index is 1 and the result is
        // [9]; for issue 9 the loop adds nothing, so the result is [-1].
        val reversedIds = SprintListenerContainerGetLeadingIdsInlinedMapLazyClosure(ids).reversed()
        val currentIssueIndex = reversedIds.indexOf(issue.entityLocalId)
        return if (currentIssueIndex >= 0) {
            val leadingIds = ArrayList<Long>()
            for (i in currentIssueIndex + 1..reversedIds.size - 1) {
                leadingIds.add(reversedIds[i])
            }
            if (leadingIds.isEmpty()) {
                leadingIds.add(-1)
            }
            leadingIds
        } else {
            emptyList<Long>()
        }
    }

    /**
     * Builds a REMOVE event that carries both the backlog flag and the per-subscription search
     * match.
     */
    private fun createRemoveChunk(it: Iterable<Entity>?, subscription: Subscription, matchesBacklog: Boolean, issue: Issue) =
            createChunk(subscription, RemovalEvent(issue, matchesBacklog, REMOVE, issueMatchesSearch(it, issue)))

    /**
     * HIDE events use the RemovalEvent defaults for every field apart from the issue and the type.
     */
    internal fun createHideChunk(subscription: Subscription, issue: Issue) =
            createChunk(subscription, RemovalEvent(issue, eventType = HIDE))

    /**
     * A null search means the subscription has no filter, so every issue counts as a match.
     */
    internal fun issueMatchesSearch(search: Iterable<Entity>?, issue: Issue): Boolean {
        if (search == null) {
            return true
        }
        val entity = issue.entity
        return entity.store.queryEngine.contains(search, entity)
    }

    /**
     * Same check as issueMatchesSearch, but for a raw entity that is not wrapped as an Issue.
     */
    private fun entityMatchesSearch(search: Iterable<Entity>?, issue: TransientEntity): Boolean {
        if (search == null) {
            return true
        }
        return issue.store.queryEngine.contains(search, issue)
    }

    /**
     * Each chunk is JSON serialized by the event's runtime class; the event name is set only for
     * subscriptions that have not asked to omit names.
     */
    internal fun createChunk(subscription: Subscription, event: TypedEvent): OutboundEvent {
        return OutboundEvent.Builder().apply {
            mediaType(MediaType.APPLICATION_JSON_TYPE)
            if (!subscription.omitEventNames) {
                name(event.eventType)
            }
            data(event.javaClass, event)
        }.build()
    }

    /**
     * Only issues already in the subscriber's snapshot are relayed.
     */
    internal fun onBacklogMessage(subscription: BacklogSubscription, payload: MessageDTO, issue: TransientEntity, handledSprints: Map<TransientEntity, Set<Subscription>>) {
        if (subscription.snapshotIssues.containsKey(issue)) {
            val parent = subscription.parent
            val sprint = parent.sprint
            // When the sprint has an entry, the message is sent only if that entry's set contains
            // this subscription; a sprint without an entry does not block it.
            val handledForSprint = handledSprints[sprint]?.contains(parent) ?: true
            if (handledForSprint && parent.owner.canReadIssue(issue)) {
                // A non-null result from the queue lists failed subscriptions, and their backlog
                // parts are then unregistered.
                SubscriptionsQueue(null, lock).doHandleSubscription(sprint,
                        createChunk(parent, MessageEvent(issue.asIssue, payload.messages, BACKLOG_ISSUE_MESSAGE, true)),
                        parent, parent.owner)?.let {
                    expireBacklogSubscriptions(it)
                }
            }
        }
    }

    /**
     * Decides between add, update and hide for one backlog subscriber, then updates the snapshot
     * only if the send succeeded.
     */
    internal fun onBacklogSubscription(subscription: BacklogSubscription, issue: TransientEntity, project: Entity) {
        var matchesSearch = try {
            entityMatchesSearch(subscription.search, issue)
        } catch (e: Exception) {
            logger.error(SprintListenerContainerOnBacklogSubscriptionMatchesSearchClosure(issue, subscription))
            throw e
        }
        val snapshotMapMatchesSearch = subscription.snapshotIssues[issue]
        val inSnapshot = snapshotMapMatchesSearch != null
        // Issues that neither match the search nor are in the snapshot are of no concern to this
        // client.
        if (!matchesSearch && !inSnapshot) {
            return
        }
        val parent = subscription.parent
        val canRead = parent.owner.canReadIssue(issue)
        // Unreadable issues count as non-matching and are ignored unless the client already has
        // them, in which case they get hidden below.
        if (matchesSearch && !canRead) {
            matchesSearch = false
            if (!inSnapshot) {
                return
            }
        }
        val deleted = issue["deleted"] == true
        if (matchesSearch && deleted) {
            matchesSearch = false
        }
        val chunk: OutboundEvent
        var updateSnapshot = true
        var updateSnapshotDelete = true
        // Matching issue already in the snapshot as true: BACKLOG_UPDATE with no snapshot change;
        // matching issue absent or stored as false: BACKLOG_ADD, then the snapshot is set to true.
        if (matchesSearch) {
            val type = if (snapshotMapMatchesSearch == true) {
                updateSnapshot = false
                BACKLOG_UPDATE
            } else {
                updateSnapshotDelete = false
                BACKLOG_ADD
            }
            chunk = createChunk(parent, createBacklogUpdateEvent(parent, issue, type, true))
        } else if (canRead && !deleted) {
            chunk = createChunk(parent, createBacklogUpdateEvent(parent, issue, BACKLOG_UPDATE, false))
        } else {
            updateSnapshot = true
            chunk = createChunk(parent, BacklogHideEvent(issue.asIssue, BACKLOG_HIDE))
        }
        SubscriptionsQueue(null, lock).doHandleSubscription(parent.sprint, chunk, parent, parent.owner)?.let {
            expireBacklogSubscriptions(it)
        } ?: run {
            if (updateSnapshot) {
                if (updateSnapshotDelete) {
                    subscription.snapshotIssues.remove(issue)
                } else {
                    subscription.snapshotIssues[issue] = matchesSearch
                    // Adding the project means later changes to this issue's project also reach
                    // this subscription.
                    subscription.projects.add(project)
                }
            }
        }
    }

    /**
     * Lists only the issue's explicit sprints that belong to the same agile as the subscriber's
     * sprint.
     */
    private fun createBacklogUpdateEvent(subscription: Subscription, issue: TransientEntity, type: SprintIssueEventType, matchesSearch: Boolean): IssueEvent {
        val agile = AssociationSemantics.getToOne(subscription.sprint, "agile")
        val board = AssociationSemantics.getToMany(agile, "sprints").toSet()
        val issueSprints = SprintImpl.getIssueExplicitSprints(issue)
        val intersectedSprints = issueSprints.filter { board.contains(it) }
        return BacklogAddOrUpdateEvent(issue.asIssue, intersectedSprints.map { XodusDatabase.wrap(Sprint::class.java, it) }, type, matchesSearch)
    }

    /**
     * Detaches every listener and subscription of the given store in three steps, each under the
     * lock, then closes the listeners outside the lock.
     */
    internal fun close(store: TransientEntityStore) {
        val listeners = hashSetOf<SprintEventListener>()
        lock.withLock {
            val writer = sprintToListener.beginWrite()
            writer.forEach {
                if (it.key.entity.store == store) {
                    writer.remove(it.key)
                    listeners.add(it.value)
                }
            }
            writer.endWrite()
        }
        lock.withLock {
            val writer = agileToListeners.beginWrite()
            writer.forEach {
                if (it.key.entity.store == store) {
                    writer.remove(it.key)
                }
            }
            writer.endWrite()
        }
        // Only listeners removed in the first step are scanned; backlog entries are dropped for
        // subscriptions whose user key belongs to the closing store.
        lock.withLock {
            val writer = backlogSubscriptions.beginWrite()
            listeners.forEach {
                it.map.beginRead().forEach {
                    if (it.key.entity.store == store) {
                        it.value.forEach { it.backlogSubscription?.let { doUnsubscribeAll(writer, it) } }
                    }
                }
            }
            writer.endWrite()
        }
        // Each listener is closed on its own, so an error in one is logged and the remaining
        // listeners are still closed.
        listeners.forEach {
            try {
                it.close()
            } catch (t: Throwable) {
                liveUpdateLog.error(t, SprintListenerContainerCloseInlinedForEachLambda1(it, store))
            }
        }
    }
}
