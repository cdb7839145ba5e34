// Stand-in for Xodus-DNQ (jetbrains.teamsys.dnq.runtime.queries): a constant of an enumeration entity type, stored as an entity.
package jetbrains.teamsys.dnq.runtime.queries

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual

abstract class EnumConst(val name: String, private val entityType: String, private val container: Container) {
    /** Sets up the constant's entity when it is created. */
    abstract fun update(entity: Entity)

    /** The constant's entity (its property __ENUM_CONST_NAME__ is the name), created when missing. */
    fun get(): Entity = QueryOperations.query(null, entityType, PropertyEqual(ENUM_CONST_NAME, name)).firstOrNull()
            ?: TransientEntityStoreImpl.INSTANCE.construct(entityType).also {
                it.setProperty(ENUM_CONST_NAME, name)
                update(it)
            }

    abstract class Container {
        abstract fun getAll(): Array<EnumConst>
        abstract fun getReferencedEnums(): Array<Container>
        abstract fun initStaticVariables()
    }

    private companion object {
        const val ENUM_CONST_NAME = "__ENUM_CONST_NAME__"
    }
}
