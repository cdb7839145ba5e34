// Stand-in for the YouTrack tracker's events: the server-sent event source; a ticket opens one SSE stream.
package jetbrains.charisma.eventSource

import jetbrains.youtrack.gaprest.filters.GapRequest
import org.glassfish.jersey.media.sse.EventOutput
import org.glassfish.jersey.media.sse.OutboundEvent
import org.glassfish.jersey.media.sse.SseFeature
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.StreamingOutput
import javax.ws.rs.core.UriInfo
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.Providers

/**
 * Tickets and the open streams. A ticket names what its stream is for ([createTicket]'s callback subscribes it);
 * the stream keeps the ticket as its id, and events are written to it through [write].
 *
 * The host's HTTP container (the JDK's) can't keep a response open after the resource method returns, so the
 * request's thread serves the stream: [write] serializes an event with jersey-media-sse's writer right away (in the
 * writer's transaction) and the request's thread sends it. The EventOutput handed to the ticket's callback stands for
 * the stream: closing it ends the stream. So the host must serve requests on a pool of threads and send responses
 * unbuffered (jersey.config.server.contentLength.buffer = 0).
 */
class EventSourceBus {
    private class Ticket(val onOpen: (EventOutput, UriInfo, String) -> Unit, val created: Long = System.currentTimeMillis())

    private class Stream(val output: EventOutput, val writer: MessageBodyWriter<OutboundEvent>, val parameters: MultivaluedMap<String, String>) {
        val queue = LinkedBlockingQueue<ByteArray>()

        @Volatile
        var broken = false
    }

    private val tickets = ConcurrentHashMap<String, Ticket>()
    private val streams = ConcurrentHashMap<String, Stream>()

    /** A ticket for one stream; [onOpen] is called with the stream, the request's URI and the ticket when it is opened. */
    fun createTicket(onOpen: (EventOutput, UriInfo, String) -> Unit): String {
        val now = System.currentTimeMillis()
        tickets.values.removeIf { now - it.created > TICKET_TTL }
        return UUID.randomUUID().toString().also { tickets[it] = Ticket(onOpen, now) }
    }

    /** Opens the stream of [ticket] (once); null if there is no such ticket. */
    fun open(ticket: String, uriInfo: UriInfo, writer: MessageBodyWriter<OutboundEvent>): StreamingOutput? {
        val onOpen = tickets.remove(ticket)?.onOpen ?: return null
        val stream = Stream(EventOutput(), writer, uriInfo.queryParameters)
        streams[ticket] = stream
        onOpen(stream.output, uriInfo, ticket)
        return StreamingOutput { out -> send(ticket, stream, out) }
    }

    /** Writes [event] to the stream [id]; false, and the stream is forgotten, when it is closed or broken. */
    fun write(id: String, event: OutboundEvent): Boolean {
        val stream = streams[id] ?: return false
        if (stream.broken || stream.output.isClosed) {
            streams.remove(id)
            return false
        }
        val bytes = ByteArrayOutputStream()
        GapRequest.serving(stream.parameters) { // the data is written with the `fields` the stream was opened with
            stream.writer.writeTo(event, OutboundEvent::class.java, OutboundEvent::class.java, emptyArray(),
                SseFeature.SERVER_SENT_EVENTS_TYPE, MultivaluedHashMap(), bytes)
        }
        bytes.write('\n'.code)
        stream.queue.put(bytes.toByteArray())
        return true
    }

    /** Sends the stream's events until it is closed or the client goes away. */
    private fun send(id: String, stream: Stream, out: OutputStream) {
        try {
            out.write(": open\n\n".toByteArray()) // sends the headers: the client knows the stream is open
            out.flush()
            while (!stream.output.isClosed) {
                val bytes = stream.queue.poll(1, TimeUnit.SECONDS) ?: continue
                out.write(bytes)
                out.flush()
            }
        } catch (e: IOException) {
            stream.broken = true
        } finally {
            streams.remove(id)
        }
    }

    companion object {
        private const val TICKET_TTL = 10 * 60 * 1000L
    }
}

val eventSourceBus = EventSourceBus()

/** Whether the client asked for events without names (`omitEventNames=true`). */
val UriInfo.omitEventNames: Boolean get() = queryParameters.getFirst("omitEventNames") == "true"

/** GET eventSource?ticket=...: the server-sent event stream of a ticket (served under /api). */
@Path("eventSource")
class EventSourceResource {
    @GET
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    fun open(@QueryParam("ticket") ticket: String?, @Context uriInfo: UriInfo, @Context providers: Providers): StreamingOutput {
        val writer = providers.getMessageBodyWriter(OutboundEvent::class.java, OutboundEvent::class.java, emptyArray(), SseFeature.SERVER_SENT_EVENTS_TYPE)
        return ticket?.let { eventSourceBus.open(it, uriInfo, writer) } ?: throw NotFoundException("No event source for ticket $ticket")
    }
}
