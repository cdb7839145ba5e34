// Stand-in for the YouTrack tracker: the principal (user) a request or job runs as, local listeners and small collection helpers.
package jetbrains.charisma.main

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener

/** Marks a bean that lives in the context of one tracker instance. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped

/**
 * Who the current thread works for (bean "principalManager"): the REST layer sets the signed-in user of each request
 * ([setPrincipal], guest when no one signed in) and clears it after; jobs and checks may run for a while as another user
 * ([setTemporaryServerPrincipal]). 
 */
open class PrincipalManager {
    private val requestPrincipal = ThreadLocal<TransientEntity?>()
    private val temporaryPrincipals = ThreadLocal.withInitial { ArrayDeque<TransientEntity>() }

    fun setPrincipal(user: Entity?) = requestPrincipal.set(user as TransientEntity?)

    fun unsetPrincipal() = requestPrincipal.remove()

    fun setTemporaryServerPrincipal(user: Entity) = temporaryPrincipals.get().addLast(user as TransientEntity)

    fun unsetTemporaryServerPrincipal() {
        temporaryPrincipals.get().removeLastOrNull()
    }

    /** The temporary principal if any, else the request's user; null when neither is set. */
    val principal: TransientEntity?
        get() = temporaryPrincipals.get().lastOrNull() ?: requestPrincipal.get()
}

val principalManager: PrincipalManager get() = ServiceLocator.getBean("principalManager") as PrincipalManager

fun addLocalListener(entityType: XdEntityType<*>, listener: XdEntityListener<XdEntity>) =
    (entityType as XdEntityType<XdEntity>).addListener(transientEntityStore, listener)

fun removeLocalListener(entityType: XdEntityType<*>, listener: XdEntityListener<XdEntity>) =
    (entityType as XdEntityType<XdEntity>).removeListener(transientEntityStore, listener)

fun <T> Iterable<T>?.isEmpty(): Boolean = this == null || !iterator().hasNext()

fun <T> Iterable<T>?.isNotEmpty(): Boolean = !isEmpty()

@JvmName("isEmptyIterable")
fun isEmpty(iterable: Iterable<*>?): Boolean = iterable.isEmpty()
