// Stand-in for Xodus-DNQ (kotlinx.dnq): entity types (the companions of the Xd classes) and the registry of them.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.FieldMeta
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.query.XdQuery
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * An entity type; the companion object of its Xd class. As a query it is all entities of the type (and subtypes).
 * Creating the companion (loading the Xd class) registers the type.
 */
abstract class XdEntityType<T : XdEntity> : XdQuery<T> {
    abstract val entityType: String

    internal val xdClass: Class<*> get() = javaClass.enclosingClass ?: throw IllegalStateException("$javaClass is not a companion object")

    private val constructor by lazy { xdClass.getConstructor(Entity::class.java) }

    internal val superType: XdEntityType<*>? by lazy {
        generateSequence(xdClass.superclass) { it.superclass }.firstNotNullOfOrNull { XdModel.companionOf(it) }
    }

    init {
        XdModel.register(this)
    }

    override val entityIterable: Iterable<Entity>
        get() = EntityIterableBase(null) { TransientEntityStoreImpl.INSTANCE.all(entityType) }

    /** Property combinations whose values no two entities of the type may share (checked at flush). */
    open val compositeIndices: List<List<KProperty1<T, *>>> get() = emptyList()

    fun all(): XdQuery<T> = this

    @Suppress("UNCHECKED_CAST")
    internal fun wrap(entity: Entity): T = constructor.newInstance(entity) as T

    /** Creates an entity of the type, calls its constructor() and then [init] on it. */
    open fun new(init: T.() -> Unit = {}): T = create(TransientEntityStoreImpl.INSTANCE.construct(entityType), init)

    protected fun create(entity: Entity, init: T.() -> Unit): T = wrap(entity).apply {
        constructor()
        init()
    }
}

open class XdNaturalEntityType<T : XdEntity>(override val entityType: String, val storeContainer: StoreContainer) : XdEntityType<T>()

/** The registered entity types, their hierarchy, and the model metadata their Xd classes declare. */
object XdModel {
    private val types = CopyOnWriteArrayList<XdEntityType<*>>()
    private val byName = ConcurrentHashMap<String, XdEntityType<*>>()
    private val probed = ConcurrentHashMap.newKeySet<String>()

    internal fun register(type: XdEntityType<*>) {
        types += type
    }

    operator fun get(entityType: String): XdEntityType<*>? {
        if (byName.size != types.size) types.forEach { byName[it.entityType] = it }
        return byName[entityType]
    }

    fun isRegistered(entityType: String) = get(entityType) != null

    fun superTypeName(entityType: String): String? = get(entityType)?.superType?.entityType

    fun wrap(entity: Entity): XdEntity =
            (get(entity.type) ?: throw IllegalStateException("Entity type ${entity.type} has no registered Xd class")).wrap(entity)

    /** The persistent class of a type declared by an XdLegacyEntityType. */
    fun legacyPersistentClass(entityType: String): Class<*>? = (get(entityType) as? XdLegacyEntityType<*, *>)?.persistentClass

    internal fun companionOf(cls: Class<*>): XdEntityType<*>? =
            runCatching { cls.getField("Companion").get(null) as? XdEntityType<*> }.getOrNull()

    /** Collects what the Xd class of [entityType] declares by making one instance of it over a placeholder entity. */
    fun probe(entityType: String) {
        val type = get(entityType) ?: return
        if (!probed.add(entityType) || Modifier.isAbstract(type.xdClass.modifiers)) return
        val store = TransientEntityStoreImpl.INSTANCE
        type.wrap(TransientEntityImpl(store, PersistentEntityId(store.typeId(entityType), -1), entityType))
    }

    /**
     * Records a field declared by a delegate of the Xd class of [thisRef], or by an extension property of another
     * class; those are known only once their file is loaded, so they are never required.
     */
    internal fun registerField(thisRef: Any?, property: KProperty<*>, dbName: String, meta: FieldMeta) {
        val store = TransientEntityStoreImpl.INSTANCE
        if (thisRef is XdEntity) store.registerField(thisRef.entity.type, property.name, dbName, meta)
        else receiverType(property)?.let { store.registerField(it, property.name, dbName, meta.copy(required = false)) }
    }

    /** The db name of [property] of [entityType] (or of the property's own class when not given). */
    fun dbName(property: KProperty<*>, entityType: String? = null): String =
            (entityType ?: receiverType(property))?.let { TransientEntityStoreImpl.INSTANCE.dbName(it, property.name) } ?: property.name

    private fun receiverType(property: KProperty<*>): String? = runCatching {
        ((property.parameters.firstOrNull()?.type?.classifier as? KClass<*>)?.java)?.let { companionOf(it)?.entityType }
    }.getOrNull()
}
