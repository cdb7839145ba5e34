// Stand-in for Xodus-DNQ (com.jetbrains.teamsys.dnq.database): base of the generated persistent classes (constructor and before-flush trigger of a type).
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * One instance per entity type holds the type's behaviour; its run() registers it
 * (DnqUtils.setPersistentClassInstance(type, this); by default the type is the class name less "Impl"). The store
 * calls executeBeforeFlushTrigger for every new or changed entity of the type when a session is flushed.
 */
abstract class BasePersistentClassImpl : Runnable {
    override fun run() = DnqUtils.setPersistentClassInstance(javaClass.simpleName.removeSuffix("Impl"), this)

    /** Creates an entity of [entityType] in the current session; subclasses set it up further. */
    protected open fun _constructor(entityType: String): Entity = DnqUtils.getCurrentTransientSession().newEntity(entityType)

    internal fun construct(entityType: String): Entity = _constructor(entityType)

    open fun executeBeforeFlushTrigger(entity: Entity) {}

    open fun getDisplayName(entity: Entity): String = entity.toIdString()

    companion object {
        @JvmStatic
        fun buildSet(names: Array<String>): Set<String> = names.toSet()
    }
}
