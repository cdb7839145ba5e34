// Stand-in for Xodus-DNQ (com.jetbrains.teamsys.dnq.database): a session (transaction) with change tracking, flush, constraints and listeners.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

class TransientChangesTracker(val snapshot: PersistentStoreTransaction)

/**
 * The changes of one unit of work. Changed entities are copied into [dirty] on their first write and removed ones
 * move to [removed]; flush() runs the triggers, checks the constraints, commits and then calls the listeners.
 */
class TransientSessionImpl internal constructor(val store: TransientEntityStoreImpl) {
    internal val dirty = LinkedHashMap<PersistentEntityId, EntityData>()
    internal val removed = LinkedHashMap<PersistentEntityId, EntityData>()
    /** The stored state each changed entity was copied from (the commit keeps what others changed since). */
    private val bases = HashMap<PersistentEntityId, EntityData>()
    /** The entities made in this unit of work and not stored yet, by type. */
    internal val created = HashMap<String, LinkedHashSet<PersistentEntityId>>()

    val transientChangesTracker = TransientChangesTracker(PersistentStoreTransaction(store.getPersistentStore()))

    internal fun data(id: PersistentEntityId) = dirty[id] ?: removed[id] ?: store.committed[id]
    internal fun isRemoved(id: PersistentEntityId) = id in removed || (id !in dirty && id !in store.committed)
    internal fun isNew(id: PersistentEntityId) = id in dirty && id !in store.committed

    internal fun write(id: PersistentEntityId): EntityData {
        if (id in removed) throw EntityRemovedInDatabaseException(id)
        return dirty.getOrPut(id) { (store.committed[id] ?: throw EntityRemovedInDatabaseException(id)).also { bases[id] = it }.copy() }
    }

    fun newEntity(entityType: String): TransientEntityImpl {
        val id = store.newId(entityType)
        dirty[id] = EntityData(entityType)
        created.getOrPut(entityType) { LinkedHashSet() } += id
        return store.entity(id)
    }

    fun getEntity(id: EntityId): Entity {
        val pid = store.pid(id)
        if (isRemoved(pid)) throw EntityRemovedInDatabaseException(id)
        return store.entity(pid)
    }

    fun toEntityId(id: String): EntityId =
            PersistentEntityId(id.substringBefore('-').toInt(), id.substringAfter('-').toLong())

    /**
     * Runs the change once and keeps nothing. Xodus-DNQ also records it, so the changes can be
     * replayed when a flush finds the store changed meanwhile.
     */
    fun addChangeAndRun(change: () -> Boolean): Boolean = change()

    /**
     * Removes the entity with its children and what its links cascade to. The opposite ends of its two-way links are
     * unlinked (or removed, if that end cascades); other links to it are handled at flush.
     */
    internal fun remove(entity: TransientEntityImpl) {
        val id = entity.pid
        if (isRemoved(id)) return
        val data = data(id) ?: return
        dirty.remove(id)
        created[data.type]?.remove(id)
        removed[id] = data
        for ((name, targets) in data.links) {
            val meta = store.field(data.type, name) ?: continue
            val opposite = meta.opposite?.invoke()
            for (target in targets.map { store.entity(it) }) {
                when {
                    meta.children || meta.onDelete == OnDeletePolicy.CASCADE -> remove(target)
                    opposite == null -> {}
                    store.field(target.type, opposite)?.onTargetDelete == OnDeletePolicy.CASCADE -> remove(target)
                    else -> target.removeLink(opposite, entity)
                }
            }
        }
    }

    fun flush() {
        var rounds = 0
        while (dirty.isNotEmpty() || removed.isNotEmpty()) {
            check(++rounds <= 100) { "Flush does not settle: listeners keep changing entities" }
            val changes = try {
                prepare()
            } catch (t: Throwable) {
                dropChanges()
                throw t
            }
            store.commit(dirty, removed.keys, bases)
            dropChanges()
            changes.forEach { dispatch(Phase.SYNC, it) }
            // In this stub, async listeners run on the flushing thread right after the sync ones.
            // Xodus-DNQ runs them later on a background job queue.
            changes.forEach { dispatch(Phase.ASYNC, it) }
        }
        afterFlush.toList().also { afterFlush.clear() }.forEach { it() }
    }

    private val afterFlush = ArrayList<() -> Unit>()

    /** Runs [action] once the session's changes are next flushed (not if they are dropped). */
    fun afterFlush(action: () -> Unit) {
        afterFlush += action
    }

    fun commit() {
        try {
            flush()
        } finally {
            store.endSession()
        }
    }

    fun abort() {
        afterFlush.clear()
        dropChanges()
        store.endSession()
    }

    /** Forgets the unit of work's changes (once they are stored, or when they are dropped). */
    private fun dropChanges() {
        dirty.clear()
        created.clear()
        bases.clear()
        removed.clear()
    }

    private enum class Phase { BEFORE, SYNC, ASYNC }

    /** A change to notify: added (no old), updated, or removed (no current). */
    private class Change(val current: TransientEntityImpl?, val old: TransientEntityImpl?)

    private fun change(id: PersistentEntityId): Change? {
        val base = store.committed[id]
        val old = base?.let { TransientEntityImpl(store, id, it.type, it) }
        return when {
            id in removed -> old?.let { Change(null, it) }
            base == dirty[id] -> null
            else -> Change(store.entity(id), old)
        }
    }

    private fun prepare(): List<Change> {
        val triggered = HashSet<PersistentEntityId>()
        while (true) {
            val batch = (dirty.keys + removed.keys).filter { it !in triggered }.mapNotNull { id -> change(id)?.let { id to it } }
            if (batch.isEmpty()) break
            for ((id, change) in batch) {
                triggered += id
                if (id in removed) continue
                change.current?.let { e ->
                    if (XdModel.isRegistered(e.type)) e.toXd<XdEntity>().beforeFlush()
                    store.persistentClass(id, e.type)?.executeBeforeFlushTrigger(e)
                }
            }
            for ((_, change) in batch) dispatch(Phase.BEFORE, change)
        }
        removeOrphans()
        applyDeletePolicies()
        checkRequired()
        checkUnique()
        return (dirty.keys + removed.keys).mapNotNull { change(it) }
    }

    /** Links to removed entities are cleared, or cascade, or fail, as the link declares (clear by default). */
    private fun applyDeletePolicies() {
        var checked = 0
        while (removed.size > checked) {
            checked = removed.size
            val gone = removed.keys.toSet()
            val live = (store.committed.keys.asSequence() + dirty.keys.toList().asSequence()).distinct().filter { !isRemoved(it) }.toList()
            for (id in live) {
                val data = data(id) ?: continue
                for ((name, targets) in data.links.entries.toList()) {
                    val hit = targets.filter { it in gone }
                    if (hit.isEmpty() || id in removed) continue
                    val source = store.entity(id)
                    when (store.field(data.type, name)?.onTargetDelete) {
                        OnDeletePolicy.CASCADE -> remove(source)
                        OnDeletePolicy.FAIL -> throw ConstraintsValidationException(UserConstraintValidationException(
                                "${hit.first()} can't be deleted: it is referenced by $source ($name)", source))
                        else -> hit.forEach { source.removeLink(name, store.entity(it)) }
                    }
                }
            }
        }
    }

    /** A stored child whose parent link was cleared is removed. */
    private fun removeOrphans() {
        for ((id, data) in dirty.entries.toList()) {
            val before = store.committed[id] ?: continue
            if (!isRemoved(id) && store.fieldsOf(data.type).any { (name, meta) -> meta.parent && data.links[name].isNullOrEmpty() && !before.links[name].isNullOrEmpty() }) {
                remove(store.entity(id))
            }
        }
    }

    private fun checkRequired() {
        for ((id, data) in dirty.entries.toList()) {
            if (data == store.committed[id]) continue
            for ((name, meta) in store.fieldsOf(data.type)) {
                if (!meta.required) continue
                val missing = if (meta.link) store.entity(id).links(name).none()
                else data.props[name].let { it == null || it == "" } && data.blobs[name] == null
                if (missing) throw ConstraintsValidationException(UserConstraintValidationException(
                        "Required field '$name' of ${data.type} is not set", store.entity(id)))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun checkUnique() {
        for ((id, data) in dirty.entries.toList()) {
            if (data == store.committed[id]) continue
            for (index in XdModel[data.type]?.compositeIndices ?: continue) {
                val key = { e: TransientEntityImpl -> index.map { (it as KProperty1<Any?, Any?>).get(e.toXd<XdEntity>()) } }
                val own = key(store.entity(id))
                if (store.all(data.type).any { it.pid != id && key(it) == own }) throw ConstraintsValidationException(UserConstraintValidationException(
                        "${data.type} must be unique by ${index.joinToString { it.name }}", store.entity(id)))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun dispatch(phase: Phase, change: Change) {
        val current = change.current
        val old = change.old
        for (listener in store.listenersOf((current ?: old!!).type)) try {
            if (listener is XdEntityListener<*>) {
                val l = listener as XdEntityListener<XdEntity>
                when {
                    // In the before-constraints phase, an XdEntityListener here hears only of
                    // added entities. Xodus-DNQ also calls updatedSyncBeforeConstraints and
                    // removedSyncBeforeConstraints.
                    old == null -> when (phase) {
                        Phase.BEFORE -> l.addedSyncBeforeConstraints(current!!.toXd())
                        Phase.SYNC -> l.addedSync(current!!.toXd())
                        Phase.ASYNC -> l.addedAsync(current!!.toXd())
                    }
                    current == null -> if (phase == Phase.SYNC) l.removedSync(old.toXd())
                    phase == Phase.SYNC -> l.updatedSync(old.toXd(), current.toXd())
                    phase == Phase.ASYNC -> l.updatedAsync(old.toXd(), current.toXd())
                }
            } else if (listener is EntityAdapter<*> && phase == Phase.BEFORE) {
                val l = listener as EntityAdapter<Entity>
                when {
                    old == null -> l.addedSyncBeforeConstraints(current!!)
                    current == null -> l.removedSyncBeforeConstraints(old)
                    else -> l.updatedSyncBeforeConstraints(old, current)
                }
            }
        } catch (e: Exception) {
            if (phase == Phase.BEFORE) throw e
            log.error(e) { "${listener.javaClass.simpleName} failed after the flush (the change is saved): ${e.message}" }
        }
    }

    private companion object {
        val log = mu.KotlinLogging.logger {}
    }
}
