// Stand-in for the YouTrack tracker's REST framework: the application's request and bean containers.
package webr.framework.controller

import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpSession

/**
 * The servlet request being served. The stand-in host serves through Jersey's own HTTP server: its sign-in makes each
 * HTTP call a plain request ([serve]) whose session is the caller's (one per login, until it is invalidated).
 */
object BaseApplication {
    private val request = ThreadLocal<HttpServletRequest?>()
    private val sessions = ConcurrentHashMap<String, HttpSession>()
    private val accessed = ConcurrentHashMap<String, Long>()

    @JvmStatic
    fun getRequest(): HttpServletRequest? = request.get()

    /** Makes the call [method] [uri] (its path) of the user [login] the thread's request. */
    fun serve(method: String, uri: String, login: String) {
        accessed[login] = System.currentTimeMillis()
        val session = sessions.computeIfAbsent(login) { session(it) }
        // Any other request method throws UnsupportedOperationException in this stub, unlike a
        // servlet container's request.
        request.set(plain(HttpServletRequest::class.java) { name ->
            when (name) {
                "getMethod" -> method
                "getRequestURI" -> uri
                "getContextPath" -> "" // the tracker is served at the root
                "getSession" -> session
                else -> throw UnsupportedOperationException("HttpServletRequest.$name")
            }
        })
    }

    private fun session(login: String): HttpSession {
        val id = "$login-${System.nanoTime()}"
        // getLastAccessedTime still answers on an invalidated session in this stub, whereas the
        // Servlet API throws IllegalStateException there.
        return plain(HttpSession::class.java) { name ->
            when (name) {
                "getId" -> id
                "getLastAccessedTime" -> accessed[login] ?: 0L
                "getMaxInactiveInterval" -> 1800
                "invalidate" -> sessions.values.removeIf { it.id == id }.let { null }
                else -> throw UnsupportedOperationException("HttpSession.$name")
            }
        }
    }

    /** A plain object of the servlet interface [type]; [answer] gives the result of each of its methods by name. */
    private fun <T> plain(type: Class<T>, answer: (String) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> type.simpleName
                else -> answer(method.name)
            }
        })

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
