// Stand-in for Xodus (jetbrains.exodus.core.dataStructures.persistent): a copy-on-write map; readers see a snapshot, a writer publishes on endWrite().
package jetbrains.exodus.core.dataStructures.persistent

class Persistent23TreeMap<K, V> {
    @Volatile
    private var current: Map<K, V> = emptyMap()

    fun beginRead(): Map<K, V> = current

    fun beginWrite(): MutableMap<K, V> = MutableMap(this)

    /** Changes to a copy of the map; forEach goes over the map as it was when the write began. */
    class MutableMap<K, V> internal constructor(private val owner: Persistent23TreeMap<K, V>) {
        private val base = owner.current
        private val changed = java.util.LinkedHashMap(base)

        operator fun get(key: K): V? = changed[key]
        fun put(key: K, value: V) = changed.put(key, value)
        fun remove(key: K) = changed.remove(key)
        fun forEach(action: (Map.Entry<K, V>) -> Unit) = base.entries.forEach(action)

        // This always returns true, so the last writer wins; in Xodus it returns false when
        // another writer committed first.
        fun endWrite(): Boolean {
            owner.current = changed
            return true
        }
    }
}
