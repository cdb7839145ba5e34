// Stand-in for the YouTrack tracker's REST framework: the current request and its query parameters.
package jetbrains.youtrack.gaprest.filters

import jetbrains.youtrack.gaprest.json.Fields
import jetbrains.youtrack.gaprest.json.GapJson
import javax.ws.rs.core.MultivaluedMap

/** Marks resource methods that run in a read-write transaction (every request here has one, see [GapRequestFilter]). */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReadWriteTransactional

/** The request being served on this thread. */
class GapRequest(private val parameters: MultivaluedMap<String, String>) {
    fun getParameter(name: String): String? = parameters.getFirst(name)

    val fields: Fields? by lazy { GapJson.parseFields(getParameter("fields")) }

    companion object {
        internal val current = ThreadLocal<GapRequest?>()

        /** Runs [action] as if serving a request with [parameters] (e.g. to write an event as its stream's request asked). */
        fun <T> serving(parameters: MultivaluedMap<String, String>, action: () -> T): T {
            val previous = current.get()
            current.set(GapRequest(parameters))
            try {
                return action()
            } finally {
                current.set(previous)
            }
        }
    }
}

val gapRequest: GapRequest? get() = GapRequest.current.get()
