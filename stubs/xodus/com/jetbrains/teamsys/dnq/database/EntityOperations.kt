// Stand-in for Xodus-DNQ (com.jetbrains.teamsys.dnq.database): entity helpers of the legacy API, and the universal empty iterable.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

object EntityOperations {
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isNew(entity: Entity?): Boolean = (entity as? TransientEntity)?.isNew ?: false

    @JvmStatic
    fun isRemoved(entity: Entity?): Boolean = (entity as? TransientEntity)?.isRemoved ?: false

    /** Whether any of the properties or links [names] changed in this session (against the state before it). */
    @JvmStatic
    fun hasChanges(entity: TransientEntity, vararg names: String): Boolean {
        val e = entity as TransientEntityImpl
        return names.any { e.current?.differs(e.base, it) ?: (e.base != null) }
    }

    @JvmStatic
    fun remove(entity: Entity?) {
        (entity as? TransientEntityImpl)?.let { e -> (e.owner.threadSession ?: throw IllegalStateException("No transaction to remove $e")).remove(e) }
    }
}

class UniversalEmptyEntityIterable private constructor() : EntityIterableBase(null, { emptySequence() }) {
    companion object {
        @JvmField
        val INSTANCE = UniversalEmptyEntityIterable()
    }
}
