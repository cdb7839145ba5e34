// Stand-in for Xodus (jetbrains.exodus.core.dataStructures.hash): hash sets.
package jetbrains.exodus.core.dataStructures.hash

class LinkedHashSet<E> : java.util.LinkedHashSet<E>()

class LongHashSet : java.util.HashSet<Long>()
