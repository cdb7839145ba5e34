// Stand-in for Xodus (jetbrains.exodus.core.dataStructures): an immutable pair.
package jetbrains.exodus.core.dataStructures

class Pair<F, S>(private val first: F, private val second: S) {
    fun getFirst(): F = first
    fun getSecond(): S = second
}
