// Stand-in for Xodus-DNQ (com.jetbrains.teamsys.dnq.database): the in-memory entity store: committed data, types, metadata, listeners.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.query.QueryEngine
import kotlinx.dnq.XdModel
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.listener.XdEntityListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The stored state of one entity: properties, blobs (bytes kept as ISO-8859-1 text) and links (ordered id sets). */
class EntityData(val type: String) {
    val props = HashMap<String, Comparable<*>>()
    val blobs = HashMap<String, String>()
    val links = HashMap<String, LinkedHashSet<PersistentEntityId>>()

    fun copy() = EntityData(type).also { c ->
        c.props.putAll(props)
        c.blobs.putAll(blobs)
        links.forEach { (name, ids) -> c.links[name] = LinkedHashSet(ids) }
    }

    /** Whether the property, blob or link [name] differs from [other]'s. */
    fun differs(other: EntityData?, name: String) =
            props[name] != other?.props?.get(name) || blobs[name] != other?.blobs?.get(name) || links[name] != other?.links?.get(name)

    /** Takes the property, blob or link [name] as [other] has it. */
    fun take(other: EntityData, name: String) {
        other.props[name]?.let { props[name] = it } ?: props.remove(name)
        other.blobs[name]?.let { blobs[name] = it } ?: blobs.remove(name)
        other.links[name]?.let { links[name] = LinkedHashSet(it) } ?: links.remove(name)
    }

    override fun equals(other: Any?) = other is EntityData && props == other.props && blobs == other.blobs && links == other.links
    override fun hashCode() = props.hashCode()
}

/** What the model declares about a property or link of an entity type (from the Xd delegates or the model metadata). */
data class FieldMeta(
        val required: Boolean,
        val link: Boolean = false,
        val children: Boolean = false,
        val onDelete: OnDeletePolicy? = null,
        val onTargetDelete: OnDeletePolicy? = null,
        /** The db name of the link's opposite end, for links kept in step at both ends. */
        val opposite: (() -> String?)? = null,
        /** The child's end of a parent-child link: a child that loses its parent is removed. */
        val parent: Boolean = false
)

class TransientEntityStoreImpl : TransientEntityStore {
    internal val committed: MutableMap<PersistentEntityId, EntityData> = ConcurrentHashMap()
    private val byType = ConcurrentHashMap<String, ConcurrentSkipListMap<Long, PersistentEntityId>>()
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val typeNames = ConcurrentHashMap<Int, String>()
    private val localIds = ConcurrentHashMap<String, AtomicLong>()
    private val sessions = ThreadLocal<TransientSessionImpl?>()
    private val persistentClasses = ConcurrentHashMap<String, BasePersistentClassImpl>()
    private val listeners = CopyOnWriteArrayList<Pair<String, Any>>()
    private val fields = ConcurrentHashMap<String, ConcurrentHashMap<String, FieldMeta>>()
    private val dbNames = ConcurrentHashMap<String, String>()
    private val persistentStore = PersistentEntityStoreImpl(this)

    private val queryEngine = QueryEngine()

    override fun getQueryEngine() = queryEngine

    override fun getThreadSession(): TransientSessionImpl? = sessions.get()

    override fun getPersistentStore() = persistentStore

    override fun getCachedPersistentClassInstance(entityType: String): BasePersistentClassImpl? = persistentClass(null, entityType)

    fun getCachedPersistentClassInstance(cls: Class<*>): BasePersistentClassImpl =
            persistentClasses.values.firstOrNull { it.javaClass == cls }
                    ?: (cls.getDeclaredConstructor().newInstance() as BasePersistentClassImpl).also { it.run() }

    /** Opens a session in the current thread; the host opens one per request and ends it with commit() or abort(). */
    fun beginSession(): TransientSessionImpl {
        check(sessions.get() == null) { "A session is already open in this thread" }
        return TransientSessionImpl(this).also { sessions.set(it) }
    }

    internal fun endSession() = sessions.remove()

    override fun <T> transactional(block: (TransientSessionImpl) -> T): T {
        sessions.get()?.let { return block(it) }
        val session = beginSession()
        try {
            return block(session).also { session.commit() }
        } finally {
            if (sessions.get() === session) session.abort()
        }
    }

    // --- types and ids

    fun typeId(type: String, allowCreate: Boolean = true): Int {
        typeIds[type]?.let { return it }
        if (!allowCreate) return -1
        synchronized(typeIds) {
            return typeIds.getOrPut(type) { typeIds.size.also { typeNames[it] = type } }
        }
    }

    internal fun newId(type: String) = PersistentEntityId(typeId(type), localIds.computeIfAbsent(type) { AtomicLong() }.getAndIncrement())

    internal fun pid(id: EntityId) = id as? PersistentEntityId ?: PersistentEntityId(id.typeId, id.localId)

    internal fun entity(id: EntityId): TransientEntityImpl {
        val pid = pid(id)
        return TransientEntityImpl(this, pid, typeNames[pid.typeId] ?: throw IllegalArgumentException("Unknown entity type id ${pid.typeId}"))
    }

    internal fun committedLinks(id: EntityId, name: String): Sequence<PersistentEntityId> =
            committed[pid(id)]?.links?.get(name)?.toList()?.asSequence() ?: emptySequence()

    /** Whether [type] is [ancestor] or one of its subtypes (as the Xd entity classes declare them). */
    fun isA(type: String, ancestor: String): Boolean =
            generateSequence(type) { XdModel.superTypeName(it) }.any { it == ancestor }

    /** All entities of [type] and its subtypes, as the current session sees them, in order of creation. */
    internal fun all(type: String): Sequence<TransientEntityImpl> {
        val session = threadSession
        val types = (byType.keys + session?.created?.keys.orEmpty()).filter { isA(it, type) }.toSet()
        val stored = types.asSequence().flatMap { byType[it]?.values?.asSequence() ?: emptySequence() }
                .filter { session?.isRemoved(it) != true }
        val created = types.flatMap { session?.created?.get(it).orEmpty() }
        return (stored + created).map { entity(it) }
    }

    /** Stores a session's changes; an entity another session stored since it was read ([bases]) keeps that session's other fields. */
    internal fun commit(dirty: Map<PersistentEntityId, EntityData>, removed: Set<PersistentEntityId>, bases: Map<PersistentEntityId, EntityData>) = synchronized(this) {
        for (id in removed) {
            committed.remove(id)?.let { byType[it.type]?.remove(id.localId) }
        }
        for ((id, data) in dirty) {
            val base = bases[id]
            val current = committed[id]
            committed[id] = if (base == null || current == null || current === base) data else current.copy().also { merged ->
                (data.props.keys + data.blobs.keys + data.links.keys + base.props.keys + base.blobs.keys + base.links.keys)
                        .filter { data.differs(base, it) }.forEach { merged.take(data, it) }
            }
            byType.computeIfAbsent(data.type) { ConcurrentSkipListMap() }[id.localId] = id
        }
    }

    // --- persistent classes

    fun setPersistentClassInstance(entityType: String, instance: BasePersistentClassImpl) {
        persistentClasses[entityType] = instance
    }

    /** The persistent class of [entity]'s type (or the nearest supertype that has one), else the one of [entityType]. */
    fun persistentClass(entity: EntityId?, entityType: String): BasePersistentClassImpl? {
        val start = entity?.let { typeNames[it.typeId] } ?: entityType
        return generateSequence(start) { XdModel.superTypeName(it) }.firstNotNullOfOrNull { persistentClassOf(it) }
                ?: persistentClassOf(entityType)
    }

    /** Creates an entity of [type] in the thread's session through its persistent class's constructor, if it has one. */
    fun construct(type: String): Entity =
            persistentClass(null, type)?.construct(type) ?: (threadSession ?: throw IllegalStateException("No transaction")).newEntity(type)

    private fun persistentClassOf(type: String): BasePersistentClassImpl? =
            persistentClasses[type] ?: XdModel.legacyPersistentClass(type)?.let { cls ->
                (cls.getDeclaredConstructor().newInstance() as BasePersistentClassImpl).also { it.run() }
                persistentClasses[type]
            }

    // --- model metadata: which fields are required, links' opposite ends and delete policies

    fun registerField(type: String, property: String, dbName: String, meta: FieldMeta) {
        dbNames.putIfAbsent("$type#$property", dbName)
        fields.computeIfAbsent(type) { ConcurrentHashMap() }.putIfAbsent(dbName, meta)
    }

    internal fun unregisterField(type: String, dbName: String) = fields[type]?.remove(dbName) != null

    /** The db name of the property [property] of [type] (or a supertype), if the model declares one. */
    fun dbName(type: String, property: String): String? {
        XdModel.probe(type)
        return generateSequence(type) { XdModel.superTypeName(it) }.firstNotNullOfOrNull { dbNames["$it#$property"] }
    }

    internal fun field(type: String, dbName: String): FieldMeta? {
        XdModel.probe(type)
        return generateSequence(type) { XdModel.superTypeName(it) }.firstNotNullOfOrNull { fields[it]?.get(dbName) }
    }

    internal fun fieldsOf(type: String): Map<String, FieldMeta> {
        XdModel.probe(type)
        return generateSequence(type) { XdModel.superTypeName(it) }.toList().asReversed()
                .fold(HashMap()) { acc, t -> acc.apply { fields[t]?.let { putAll(it) } } }
    }

    // --- listeners

    fun addListener(entityType: String, listener: XdEntityListener<*>) = listeners.add(entityType to listener)
    fun addListener(entityType: String, listener: EntityAdapter<*>) = listeners.add(entityType to listener)
    fun removeListener(entityType: String, listener: Any) = listeners.remove(entityType to listener)

    internal fun listenersOf(type: String) = listeners.filter { isA(type, it.first) }.map { it.second }

    companion object {
        /** The one store of the process. */
        @JvmField
        val INSTANCE = TransientEntityStoreImpl()
    }
}
