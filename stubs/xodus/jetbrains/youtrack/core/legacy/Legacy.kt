// Stand-in for the YouTrack tracker (jetbrains.youtrack.core.legacy): Xd entity types of the legacy persistent classes, and the store they live in.
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import java.lang.reflect.ParameterizedType

object LegacyStoreContainer : StoreContainer {
    override val store: TransientEntityStoreImpl get() = TransientEntityStoreImpl.INSTANCE
}

/**
 * The entity type of an Xd class [T] whose behaviour is the generated persistent class [P]; the type is named after
 * the class (AgileImpl: "Agile"). New entities are made by the persistent class's constructor.
 */
abstract class XdLegacyEntityType<P : BasePersistentClassImpl, T : XdEntity> : XdEntityType<T>() {
    internal val persistentClass: Class<*> = generateSequence<Class<*>>(javaClass) { it.superclass }
            .map { it.genericSuperclass }.filterIsInstance<ParameterizedType>()
            .first { it.rawType == XdLegacyEntityType::class.java }.actualTypeArguments[0] as Class<*>

    override val entityType: String = persistentClass.simpleName.removeSuffix("Impl")

    /** The persistent class of this entity's own type. */
    val T.mpsType: P
        @JvmName("mpsTypeOf") get() = getMpsType(this)

    @Suppress("UNCHECKED_CAST")
    fun getMpsType(entity: T): P = DnqUtils.getPersistentClassInstance(entity.entity, entityType) as P

    override fun new(init: T.() -> Unit): T = create(TransientEntityStoreImpl.INSTANCE.construct(entityType), init)
}

/** Flushes the thread's session. */
fun flush() = DnqUtils.getCurrentTransientSession().flush()
