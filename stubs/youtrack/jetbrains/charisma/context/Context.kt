// Stand-in for the YouTrack tracker: the context of the current request (data the event machinery passes along, e.g. reorders).
package jetbrains.charisma.context

import jetbrains.exodus.entitystore.EntityId

/** A piece of request context the event machinery carries to listeners. */
interface ContextData

/** An entity moved in a manual order, after [leading] (first when null). */
class ReorderData(val leading: EntityId?, val moved: EntityId) : ContextData

/** The context of a request: the data it collected. */
open class Context {
    val data: MutableList<ContextData> = ArrayList()
}

/** The context of the current thread. */
object ContextProvider {
    private val current = ThreadLocal<Context?>()

    @JvmStatic
    fun setContext(context: Context) = current.set(context)

    @JvmStatic
    fun unsetContext() = current.remove()

    @JvmStatic
    fun getContext(): Context? = current.get()
}
