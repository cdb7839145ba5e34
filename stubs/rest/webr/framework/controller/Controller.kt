// Stand-in for the YouTrack tracker's REST framework: the application's request and bean containers.
package webr.framework.controller

import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest

/** The servlet request being served; the stand-in host serves through Jersey's own HTTP server, so there is none. */
object BaseApplication {
    @JvmStatic
    fun getRequest(): HttpServletRequest? = null

    @JvmStatic
    fun isInsideRequestProcessing(): Boolean = getRequest() != null
}

/** The beans of one web application context (scope). */
class BeanContainer

object WebLocalScope {
    @JvmField
    val CONTAINER_HOLDER = ContainerHolder()
}

/** The bean container of each servlet context. */
class ContainerHolder {
    private val containers = java.util.concurrent.ConcurrentHashMap<ServletContext, BeanContainer>()

    fun get(context: ServletContext?): BeanContainer? = context?.let { containers[it] }

    /** The host registers its bean container for its web application when it starts. */
    fun put(context: ServletContext, container: BeanContainer) {
        containers[context] = container
    }
}
