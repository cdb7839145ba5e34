// Stand-in for Xodus-DNQ (com.jetbrains.teamsys.dnq.database): an entity handle; reads and writes go through the thread's session.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * An entity of the store, equal to every other handle of the same id. With a [snapshot] it is the read-only
 * "old" view of the entity, as it was before the changes being flushed.
 */
class TransientEntityImpl internal constructor(
        internal val owner: TransientEntityStoreImpl,
        internal val pid: PersistentEntityId,
        private val typeName: String,
        internal val snapshot: EntityData? = null
) : TransientEntity {
    private val session get() = owner.threadSession

    /** The entity's data now, as the thread's session sees it. */
    internal val current: EntityData? get() = session?.data(pid) ?: owner.committed[pid]

    internal val data: EntityData? get() = snapshot ?: current

    /** The data before the session's changes: the snapshot for the old view, the committed data otherwise. */
    internal val base: EntityData? get() = if (snapshot != null) snapshot else owner.committed[pid]

    internal fun write(): EntityData {
        check(snapshot == null) { "The old state of $this is read-only" }
        return (session ?: throw IllegalStateException("No transaction to change $this")).write(pid)
    }

    override fun getId() = pid
    override fun getType() = typeName
    override fun getStore() = owner
    override fun toIdString() = pid.toString()
    override fun getPersistentEntity(): Entity = this

    override fun isNew() = snapshot == null && session?.isNew(pid) == true
    override fun isRemoved() = session?.isRemoved(pid) ?: (pid !in owner.committed)

    override fun getProperty(name: String): Comparable<*>? = data?.props?.get(name)

    override fun setProperty(name: String, value: Comparable<*>?): Boolean {
        if (getProperty(name) == value) return false
        write().props.let { if (value == null) it.remove(name) else it[name] = value }
        return true
    }

    fun getBlob(name: String): InputStream? = data?.blobs?.get(name)?.let { ByteArrayInputStream(it.toByteArray(Charsets.ISO_8859_1)) }

    fun setBlob(name: String, blob: InputStream?) {
        val text = blob?.readBytes()?.toString(Charsets.ISO_8859_1)
        if (data?.blobs?.get(name) != text) write().blobs.let { if (text == null) it.remove(name) else it[name] = text }
    }

    /** The live entities of the link [name], in the order they were linked. */
    fun links(name: String): Sequence<TransientEntityImpl> {
        val ids = data?.links?.get(name)?.toList() ?: return emptySequence()
        return ids.asSequence().map { owner.entity(it) }.filter { snapshot != null || !it.isRemoved() }
    }

    /** Whether the link [name] holds [target], as [links] would list it. */
    fun hasLink(name: String, target: Entity): Boolean =
            data?.links?.get(name)?.contains(owner.pid(target.id)) == true && (snapshot != null || !owner.entity(target.id).isRemoved())

    override fun getLink(name: String): TransientEntityImpl? = links(name).firstOrNull()

    override fun deleteLink(name: String, target: Entity): Boolean {
        if (data?.links?.get(name)?.contains(owner.pid(target.id)) != true) return false
        removeLink(name, target)
        return true
    }

    internal fun addLink(name: String, target: Entity) {
        if (data?.links?.get(name)?.contains(owner.pid(target.id)) != true) write().links.getOrPut(name) { LinkedHashSet() }.add(owner.pid(target.id))
    }

    internal fun setLink(name: String, target: Entity?) {
        if (target == null) {
            if (data?.links?.containsKey(name) == true) write().links.remove(name)
        } else if (data?.links?.get(name) != setOf(owner.pid(target.id))) {
            write().links[name] = linkedSetOf(owner.pid(target.id))
        }
    }

    internal fun removeLink(name: String, target: Entity) {
        if (isRemoved() || data?.links?.get(name)?.contains(owner.pid(target.id)) != true) return
        val links = write().links
        links[name]?.let { if (it.remove(owner.pid(target.id)) && it.isEmpty()) links.remove(name) }
    }

    override fun compareTo(other: Entity) = compareValuesBy(this, other, { it.id.typeId }, { it.id.localId })
    override fun equals(other: Any?) = other is TransientEntityImpl && other.pid == pid
    override fun hashCode() = pid.hashCode()
    override fun toString() = "$typeName[$pid]"
}
