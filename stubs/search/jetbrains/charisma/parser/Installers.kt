// Stand-in for the YouTrack tracker's search and commands: installers that keep keywords for entities (boards, sprints) in a tree.
package jetbrains.charisma.parser

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.EntityId
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the keywords of each entity of a type in the tree [treeKey]: [install] puts them for the given entities,
 * and as an entity listener it puts them for added entities, renews them when [requiresUpdate] and drops them for removed ones.
 */
abstract class XdEntityKeywordInstaller<T : XdEntity, V>(val treeKey: String) : XdEntityListener<T> {
    private val installedKeys = ConcurrentHashMap<EntityId, List<String>>()

    abstract fun createFieldValue(entity: T, matchingStart: Int): V

    abstract fun getKey(entity: T): Iterable<Pair<String, Int>>

    /** Selects the tree values made for [expected]. */
    abstract fun createParamPredicate(expected: T): IPredicate<V>

    open fun requiresUpdate(old: T, current: T): Boolean = false

    fun install(entities: Iterable<T>) = entities.forEach { add(it) }

    protected fun add(entity: T) {
        remove(entity)
        val tree = prefixTrees.getTree(treeKey) ?: return
        val keys = getKey(entity).toList()
        keys.forEach { (key, start) -> tree.put(key, createFieldValue(entity, start)) }
        installedKeys[entity.entity.id] = keys.map { it.first }
    }

    protected fun remove(entity: T) {
        installedKeys.remove(entity.entity.id)?.forEach { remove(treeKey, it, createParamPredicate(entity)) }
    }

    fun remove(treeKey: String, key: String, predicate: IPredicate<V>) {
        prefixTrees.getTree(treeKey)?.remove(key, predicate)
    }

    override fun addedAsync(added: T) = add(added)

    override fun updatedSync(old: T, current: T) {
        if (requiresUpdate(old, current)) add(current)
    }

    override fun removedSync(removed: T) = remove(removed)
}

/** Keeps one value per entity, named by [getOption] (e.g. a sprint by its name). */
abstract class XdOptionKeyInstaller<T : XdEntity>(treeKey: String) : XdEntityKeywordInstaller<T, BaseFieldValue<T>>(treeKey) {
    abstract fun getOption(entity: T): String

    override fun getKey(entity: T): Iterable<Pair<String, Int>> = listOf(getOption(entity) to 0)

    override fun createParamPredicate(expected: T) = IPredicate<BaseFieldValue<T>> { it.fieldValue == expected }

    override fun requiresUpdate(old: T, current: T): Boolean = getOption(old) != getOption(current)
}
