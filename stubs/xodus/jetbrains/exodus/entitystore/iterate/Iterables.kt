// Stand-in for Xodus (jetbrains.exodus.entitystore.iterate): lazy iterables of entities, evaluated anew at each iteration.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction

/** Entities produced by [producer] over the current data; [base] is the iterable this one was derived from. */
open class EntityIterableBase(private val base: EntityIterableBase?, private val producer: () -> Sequence<Entity>) : Iterable<Entity> {
    /** The iterable at the root of the derivation chain. */
    val source: EntityIterableBase get() = base?.source ?: this

    override fun iterator(): Iterator<Entity> = producer().iterator()

    /** Whether [entity] is one of these entities; the entities of a link know it without iterating. */
    open operator fun contains(entity: Entity): Boolean = producer().contains(entity)

    /**
     * This ignores txn and reads current data, whereas Xodus evaluates the ids within txn.
     */
    fun toSet(txn: PersistentStoreTransaction): EntityIdSet = EntityIdSet(map { it.id }.toHashSet())

    companion object {
        @JvmField
        val EMPTY = EntityIterableBase(null) { emptySequence() }
    }
}

class EntityIdSet(private val ids: Set<EntityId>) {
    fun contains(id: EntityId): Boolean = id in ids
}

/** The entities linked from the entity [id] by the link [linkId], as committed. */
class EntityFromLinksIterable(txn: PersistentStoreTransaction, id: EntityId, linkId: Int) :
        EntityIterableBase(null, {
            val store = txn.store.transientStore
            store.committedLinks(id, txn.store.getLinkName(linkId) ?: "").map { store.entity(it) as Entity }
        })

