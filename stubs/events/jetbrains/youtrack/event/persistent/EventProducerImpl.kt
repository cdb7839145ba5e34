// Stand-in for the YouTrack tracker's events: the producer that turns flushed issue changes into stored events and live update payloads, and the consumers they are handed to.
package jetbrains.youtrack.event.persistent

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.charisma.context.ContextData
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import kotlinx.dnq.toXd
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.servlet.ServletContext

/** Looks at the events of an issue's transaction and adds payloads for the consumers (live updates). */
interface EventHandler {
    /** Returns whether the issue as a whole is to be sent to the consumers (a [DirectDTO]). */
    fun handleEvent(txn: EventProducerImpl.RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean

    fun handleRemovedEvent(txn: EventProducerImpl.RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData) {}
}

/** A payload about one issue. */
interface IssueContainingDTO {
    val issue: EntityId
}

/** The issue changed: send it as it is now. [oldProject], [oldGroups] and [oldUsers] are what gave access before. */
class DirectDTO(override val issue: EntityId, val subtasksOnly: Boolean, val oldProject: EntityId?,
                val oldGroups: List<EntityId>?, val oldUsers: List<EntityId>?) : IssueContainingDTO

/** Messages shown to [author] about the issue (e.g. by a command or workflow). */
class MessageDTO(override val issue: EntityId, val author: EntityId, val messages: List<String>) : IssueContainingDTO

/** The order of issues in [target] (a sprint or a saved query) changed. */
class ContextDataDTO(val target: EntityId, val data: List<ContextData>)

/** A payload handed to the consumers, with the web application it is for. */
class InMemoryEvent(val context: ServletContext?, val payload: Any?)

interface PingHandler {
    fun handlePing()
}

/** Consumes the payloads; its ping handlers are pinged now and then, so that closed streams are found. */
interface EventConsumerListener {
    val pingHandlers: Collection<PingHandler>

    fun invoke(event: InMemoryEvent)
}

/**
 * Listens to flushed issues. For each changed issue it stores an event per changed member (as [XdRealEvent]), lets
 * the [EventHandler]s look at them in the same transaction, and hands the payloads they make to the
 * [EventConsumerListener]s on its own thread (after the changes are committed). A new issue is sent as a [DirectDTO].
 */
@Component("eventProducer")
class EventProducerImpl : XdEntityListener<XdIssue> {
    @Autowired(required = false)
    private var handlers: List<EventHandler> = emptyList()

    @Autowired(required = false)
    private var consumers: List<EventConsumerListener> = emptyList()

    /**
     * The web application the payloads are for. The host serves through Jersey's own HTTP server and has no servlet
     * context, so this is a plain one; the start registers the host's bean container for it.
     */
    val context: ServletContext = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ServletContext::class.java)) { proxy, method, args ->
        when (method.name) {
            "getServletContextName" -> "youtrack"
            "getContextPath" -> ""
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "ServletContext youtrack"
            else -> null
        }
    } as ServletContext

    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "events").apply { isDaemon = true } }

    /** What the handlers of one issue's changes have collected. */
    class RingBufferTxn internal constructor(val issue: Entity, private val subtaskLink: String, private val parentLink: String) {
        internal val payloads = ArrayList<Any>()
        private var subtasksOnly = true
        private var oldProject: EntityId? = null
        private var oldGroups: MutableList<EntityId>? = null
        private var oldUsers: MutableList<EntityId>? = null

        /** The link from an issue to its subtasks. */
        fun getSubtask(): String = subtaskLink

        /** The link from an issue to its parent. */
        fun getParent(): String = parentLink

        fun setSubtasksOnly(value: Boolean) {
            subtasksOnly = value
        }

        fun setOldProject(project: EntityId) {
            oldProject = project
        }

        fun getOldGroups() = oldGroups
        fun setOldGroups(groups: MutableList<EntityId>) {
            oldGroups = groups
        }

        fun getOldUsers() = oldUsers
        fun setOldUsers(users: MutableList<EntityId>) {
            oldUsers = users
        }

        /** The next slot of the buffer. */
        fun getNext() = Slot()

        inner class Slot {
            fun set(payload: Any) {
                payloads += payload
            }
        }

        internal fun direct() = DirectDTO(issue.id, subtasksOnly, oldProject, oldGroups, oldUsers)
    }

    @PostConstruct
    fun start() {
        XdIssue.addListener(transientEntityStore, this)
        executor.scheduleWithFixedDelay({ ping() }, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS)
    }

    @PreDestroy
    fun stop() {
        XdIssue.removeListener(transientEntityStore, this)
        executor.shutdown()
    }

    override fun addedSync(added: XdIssue) = publish(DirectDTO(added.entityId, false, null, null, null))

    override fun updatedSync(old: XdIssue, current: XdIssue) {
        val data = InMemoryTransactionEventsData()
        record(old.entity, current.entity, data)
        val links = issueLinkTypeAux.subtask.toXd<XdIssueLinkPrototype>()
        for ((issue, events) in data.events) {
            val txn = RingBufferTxn(issue, links.sourceToTargetAssociationName, links.targetToSourceAssociationName)
            var direct = false
            try {
                for (event in events) for (handler in handlers) direct = handler.handleEvent(txn, issue, event) || direct
            } catch (t: Throwable) {
                // the changes are committed already: a failing handler only costs the live updates
                log.error(t) { "Event handlers failed on ${issue.toIdString()}" }
                continue
            }
            if (direct) txn.getNext().set(txn.direct())
            txn.payloads.forEach { publish(it) }
        }
    }

    /** Stores an event for each property and link of the issue that differs from [old] (the state before the flush). */
    private fun record(old: Entity, current: Entity, data: InMemoryTransactionEventsData) {
        val before = (old as TransientEntityImpl).data ?: return
        val after = (current as TransientEntityImpl).data ?: return
        val session = transientEntityStore.threadSession ?: return
        val author = getLoggedInUserOrNull()
        val now = System.currentTimeMillis()
        fun event(type: InMemoryEventType, name: String, init: XdRealEvent.() -> Unit) = data.add(current, type, XdRealEvent.new {
            issue = current.toXd()
            this.author = author?.toXd()
            memberName = name
            timestamp = now
            init()
        }.entity)
        fun live(ids: Set<EntityId>) = ids.mapNotNull { id -> runCatching { session.getEntity(id) }.getOrNull() }

        for (name in before.props.keys + after.props.keys) {
            val oldValue = before.props[name]
            if (oldValue == after.props[name]) continue
            event(InMemoryEventType.MODIFY_PROPERTY, name) {
                entity.setProperty("propertyEvent", true)
                entity.setProperty("oldValue", oldValue)
            }
        }
        for (name in before.links.keys + after.links.keys) {
            val was = before.links[name].orEmpty()
            val isNow = after.links[name].orEmpty()
            val added = live(isNow - was)
            val removed = live(was - isNow)
            if (added.isEmpty() && removed.isEmpty()) continue
            event(InMemoryEventType.MODIFY_LINK, name) {
                entity.setProperty("added", added.joinToString(",") { it.toIdString() })
                entity.setProperty("removed", removed.joinToString(",") { it.toIdString() })
            }
        }
    }

    /** Hands [payload] to the consumers, on the producer's thread. */
    fun publish(payload: Any) = executor.execute {
        val event = InMemoryEvent(context, payload)
        for (consumer in consumers) {
            try {
                consumer.invoke(event)
            } catch (t: Throwable) {
                log.error(t) { "Consumer ${consumer.javaClass.simpleName} failed on ${payload.javaClass.simpleName}" }
            }
        }
    }

    /** Hands [payload] to the consumers once the thread's transaction is flushed (at once if there is none). */
    fun publishAfterFlush(payload: Any) = transientEntityStore.threadSession?.afterFlush { publish(payload) } ?: publish(payload)

    private fun ping() = consumers.flatMap { it.pingHandlers }.forEach {
        try {
            it.handlePing()
        } catch (t: Throwable) {
            log.error(t) { "Ping failed" }
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
        private const val PING_SECONDS = 20L
    }
}
