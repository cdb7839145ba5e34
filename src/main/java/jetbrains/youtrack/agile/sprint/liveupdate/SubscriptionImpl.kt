/*
 * Wraps a Jersey server-sent-event output as a sprint live-update subscription: it writes events
 * to the client, keeps at most one backlog subscription registered with the shared container, and
 * closes the stream.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

import org.glassfish.hk2.api.MultiException
import org.glassfish.jersey.media.sse.EventOutput
import org.glassfish.jersey.media.sse.OutboundEvent
import jetbrains.youtrack.event.liveupdate.liveUpdateLog
import jetbrains.youtrack.event.liveupdate.millisSlowWrite

class SubscriptionImpl(val output: EventOutput,
                       val container: SprintListenerContainer,
                       override val omitEventNames: Boolean,
                       override val id: String,
                       override val sprint: TransientEntity,
                       override val owner: TransientEntity,
                       override val search: Iterable<Entity>?,
                       override val hasSorting: Boolean) : Subscription {

  private val _ref = AtomicReference<BacklogSubscription?>()

  override var backlogSubscription: BacklogSubscription?
    get() = _ref.get()
    set(value) {
      // The new value is subscribed before the old one is swapped out and unsubscribed, so the
      // container keeps a registration throughout a replacement; setting null only unregisters the
      // old value.
      if (value != null) {
        container.subscribe(value)
      }
      // getAndSet is atomic, so two racing setters each get a different old value to unsubscribe.
      val oldValue = _ref.getAndSet(value)
      if (oldValue != null) {
        container.unsubscribe(oldValue)
      }
    }

  val isClosed get() = output.isClosed

  /**
   * With debug on, the write is timed, and the log lambda runs only when the elapsed nanoseconds
   * exceed millisSlowWrite.
   */
  fun write(event: OutboundEvent, log: (Long) -> Any?) {
    if (liveUpdateLog.isDebugEnabled()) {
      val start = System.nanoTime()
      output.write(event)
      val time = System.nanoTime() - start
      if (time > millisSlowWrite) {
        liveUpdateLog.debug("${log(time)}")
      }
    } else {
      output.write(event)
    }
  }

  override fun close() {
    try {
      output.close()
    } catch (e: IOException) {
      // silent
    } catch (e: MultiException) {
      // Any other mix of errors, such as two errors or one IOException, is rethrown.
      val errors = e.errors
      // a single IllegalStateException means the output was already closed
      if (errors.size != 1 || errors[0] !is IllegalStateException) {
        throw e
      }
    }
  }
}
