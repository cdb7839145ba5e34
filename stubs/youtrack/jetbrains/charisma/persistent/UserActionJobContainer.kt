// Stand-in for the YouTrack tracker: long user actions run as background jobs, one at a time, on behalf of a user.
package jetbrains.charisma.persistent

import jetbrains.charisma.main.principalManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Bean "userActionJobContainer". Jobs run in order on one thread; "silent transactional" ones in a transaction of their own. */
open class UserActionJobContainer {
    companion object : KLogging()

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "user-action-jobs").apply { isDaemon = true } }
    /** Not finished jobs: their name and the ids of the entities they work on. */
    private val pending = ConcurrentHashMap<Any, Pair<String, Set<EntityId>>>()

    /** True once the container is shut down: no more jobs run. */
    @Volatile
    var isFinished = false
        private set

    fun hasNotFinishedJobForEntity(entity: Entity): Boolean = pending.values.any { entity.id in it.second }

    fun getOrCreateJob(job: Runnable, name: String) = submit(name, emptySet(), replace = false) { job.run() }

    fun getOrCreateSilentTransactionalJobOnBehalfOf(user: Entity, job: Runnable, name: String, vararg entities: Entity) =
        submit(name, entities.map { it.id }.toSet(), replace = false) { runAs(user, job) }

    fun addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(user: Entity, job: Runnable, name: String, vararg entities: Entity) =
        submit(name, entities.map { it.id }.toSet(), replace = true) { runAs(user, job) }

    fun shutdown() {
        isFinished = true
        executor.shutdown()
    }

    private fun runAs(user: Entity, job: Runnable) {
        principalManager.setTemporaryServerPrincipal(user)
        try {
            DnqUtils.getTransientStore().transactional { job.run() }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    /** A job asked for within a transaction is queued once its changes are saved, and sees them (it is dropped with them). */
    private fun submit(name: String, entities: Set<EntityId>, replace: Boolean, action: () -> Unit) {
        DnqUtils.getTransientStore().threadSession?.let { session -> session.afterFlush { queue(name, entities, replace, action) }; return }
        queue(name, entities, replace, action)
    }

    /** Queues the job unless a job of the same name for the same entities waits (then that one is kept, or replaced). */
    private fun queue(name: String, entities: Set<EntityId>, replace: Boolean, action: () -> Unit) {
        if (isFinished) return
        val same = pending.entries.firstOrNull { it.value == name to entities }
        if (same != null) {
            if (!replace) return
            pending.remove(same.key)
        }
        val key = Any()
        pending[key] = name to entities
        executor.execute {
            if (pending.containsKey(key)) {
                try {
                    action()
                } catch (e: Throwable) {
                    logger.error(e) { "Job '$name' failed" }
                } finally {
                    pending.remove(key)
                }
            }
        }
    }
}
