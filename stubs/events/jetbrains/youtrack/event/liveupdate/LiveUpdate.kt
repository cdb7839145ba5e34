// Stand-in for the YouTrack tracker's events: live update subscriptions and the helpers of their listeners.
package jetbrains.youtrack.event.liveupdate

import jetbrains.charisma.eventSource.eventSourceBus
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.persistent.IssueContainingDTO
import jetbrains.youtrack.gaprest.transientEntityStore
import mu.KotlinLogging
import org.glassfish.jersey.media.sse.OutboundEvent
import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import javax.servlet.ServletContext
import kotlin.concurrent.withLock

val liveUpdateLog = KotlinLogging.logger("jetbrains.youtrack.event.liveupdate")

/** Writes slower than this (in nanoseconds, 100 ms) are logged. */
val millisSlowWrite: Long = TimeUnit.MILLISECONDS.toNanos(100)

/** A client's subscription to live updates; [id] is the ticket of its event stream. */
interface BaseSubscription {
    val id: String
    val owner: TransientEntity
    val omitEventNames: Boolean

    fun close()
}

/** An entity as a map key: equal for the same entity. */
data class EntityWrapper(val entity: TransientEntity)

val TransientEntity.wrapped: EntityWrapper get() = EntityWrapper(this)

operator fun <V> Map<EntityWrapper, V>.get(entity: TransientEntity): V? = get(EntityWrapper(entity))

operator fun <V> Persistent23TreeMap.MutableMap<EntityWrapper, V>.get(entity: TransientEntity): V? = get(EntityWrapper(entity))

/** Subscriptions are kept per store: both entities must be of one store. */
fun assertStores(entity: Entity, other: Entity) =
    check(entity.store === other.store) { "${entity.toIdString()} and ${other.toIdString()} are of different stores" }

@JvmName("assertStoresWith")
fun Entity.assertStores(other: Entity) = assertStores(this, other)

/** The entity of this id in the thread's transaction. */
fun EntityId.toTransientEntity(store: TransientEntityStore): TransientEntity =
    (store.threadSession ?: throw IllegalStateException("No transaction to read $this")).getEntity(this) as TransientEntity

fun IssueContainingDTO.issue(): TransientEntity = issue.toTransientEntity(transientEntityStore)

fun ServletContext.getDomain(): String = servletContextName ?: contextPath ?: ""

/**
 * Writes events to subscriptions' streams. A subscription whose stream is closed expires: it is closed, and when the
 * queue is closed it is taken out of [map] (the subscriptions by user).
 */
class SubscriptionsQueue<T : BaseSubscription>(private val map: Persistent23TreeMap<EntityWrapper, List<T>>?, private val lock: Lock) : Closeable {
    private val expired = ArrayList<Pair<TransientEntity, T>>()

    /** Writes [chunk] for [subscription] of [user]; returns the subscription with its user if it has expired. */
    fun <S : T> doHandleSubscription(sprint: Entity, chunk: OutboundEvent, subscription: S, user: TransientEntity): List<Pair<TransientEntity, S>>? {
        if (eventSourceBus.write(subscription.id, chunk)) return null
        liveUpdateLog.debug { "Subscription ${subscription.id} to ${sprint.toIdString()} expired" }
        subscription.close()
        expired += user to subscription
        return listOf(user to subscription)
    }

    fun doHandlePing(sprint: Entity, subscription: T, user: TransientEntity) {
        doHandleSubscription(sprint, PING, subscription, user)
    }

    override fun close() {
        if (map == null || expired.isEmpty()) return
        lock.withLock {
            val writer = map.beginWrite()
            for ((user, subscription) in expired) {
                val rest = writer.get(user.wrapped).orEmpty() - subscription
                if (rest.isEmpty()) writer.remove(user.wrapped) else writer.put(user.wrapped, rest)
            }
            writer.endWrite()
        }
    }

    private companion object {
        val PING: OutboundEvent = OutboundEvent.Builder().comment("ping").build()
    }
}

/** A queue with no subscription map: expired subscriptions are only returned. */
fun SubscriptionsQueue(map: Nothing?, lock: Lock) = SubscriptionsQueue<BaseSubscription>(map, lock)
