// Stand-in for the YouTrack tracker's REST framework: one transaction per request, and the current request.
package jetbrains.youtrack.gaprest.filters

import jetbrains.youtrack.gaprest.transientEntityStore
import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext

/**
 * Opens a session (transaction) of the store for each request and makes the request current ([gapRequest]).
 * When the resource has answered, the changes are flushed (a failed request's are dropped); the session stays open
 * while the answer is written (the JSON reads the entities) and ends after that.
 */
@PreMatching
@Priority(Priorities.AUTHENTICATION - 500)
class GapRequestFilter : ContainerRequestFilter, ContainerResponseFilter, WriterInterceptor {
    override fun filter(request: ContainerRequestContext) {
        GapRequest.current.set(GapRequest(request.uriInfo.queryParameters))
        transientEntityStore.threadSession?.abort()
        transientEntityStore.beginSession()
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        val session = transientEntityStore.threadSession ?: return
        if (response.status >= 400) session.abort() else session.flush()
        if (!response.hasEntity()) end()
    }

    override fun aroundWriteTo(context: WriterInterceptorContext) {
        try {
            context.proceed()
        } finally {
            end()
        }
    }

    private fun end() {
        transientEntityStore.threadSession?.abort()
        GapRequest.current.remove()
    }
}
