// Stand-in for Xodus-DNQ (jetbrains.teamsys.dnq.runtime.util): access to the store, the thread's session and the persistent-class registry.
package jetbrains.teamsys.dnq.runtime.util

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.teamsys.dnq.runtime.queries.EnumConst
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations

object DnqUtils {
    private val store get() = TransientEntityStoreImpl.INSTANCE

    @JvmStatic
    fun getTransientStore(): TransientEntityStoreImpl = store

    @JvmStatic
    fun getCurrentTransientSession(): TransientSessionImpl = store.threadSession ?: throw IllegalStateException("No transaction in this thread")

    @JvmStatic
    fun getCurrentPersistentSession(): PersistentStoreTransaction = getCurrentTransientSession().transientChangesTracker.snapshot

    @JvmStatic
    fun getModelMetaData() = ModelMetaDataImpl(store)

    @JvmStatic
    fun fromPersistentId(id: EntityId): Entity = getCurrentTransientSession().getEntity(id)

    /** Registers the persistent class of [entityType] (the generated classes do it in their run()). */
    @JvmStatic
    fun setPersistentClassInstance(entityType: String, instance: BasePersistentClassImpl) = store.setPersistentClassInstance(entityType, instance)

    /** The persistent class of [entity]'s own type (or nearest supertype having one), or of [entityType] when no entity is given. */
    @JvmStatic
    fun getPersistentClassInstance(entity: Entity?, entityType: String): BasePersistentClassImpl =
            store.persistentClass(entity?.id, entityType) ?: throw IllegalStateException("No persistent class for $entityType")

    /** Registers the constants of an enumeration type and makes sure each has its entity. */
    @JvmStatic
    fun setPersistentEnumContainer(entityType: String, container: EnumConst.Container) {
        store.transactional { container.getAll().forEach { it.get() } }
    }

    @JvmStatic
    fun _instanceOf(entity: Entity?, entityType: String): Boolean = entity != null && store.isA(entity.type, entityType)

    @JvmStatic
    fun isTypeOf(type: String, ofType: String): Boolean = store.isA(type, ofType)

    @JvmStatic
    fun cast(entity: Any?, entityType: String): Entity? = entity as Entity?

    @JvmStatic
    fun getEntityCreator(entityType: String, queriedParams: Set<String>): QueryingEntityCreator = object : QueryingEntityCreator(entityType) {
        override fun query(): Iterable<Entity> = QueryOperations.queryGetAll(entityType)
        override fun created(entity: Entity) {}
    }

    /** Finds the entity [query] selects, or creates one (by the type's persistent class) and lets [created] set it up. */
    abstract class QueryingEntityCreator(private val entityType: String) {
        abstract fun query(): Iterable<Entity>
        abstract fun created(entity: Entity)

        fun create(store: TransientEntityStore): Entity = store.transactional {
            query().firstOrNull() ?: TransientEntityStoreImpl.INSTANCE.construct(entityType).also { created(it) }
        }
    }
}
