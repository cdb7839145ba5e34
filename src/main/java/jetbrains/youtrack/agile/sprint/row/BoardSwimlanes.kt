/*
 * Adapts a board's row collection, supplied by subclasses as swimlanes, into a mutable collection
 * and a sequence. Size, emptiness and membership checks read that collection directly. Bulk add
 * and remove go through the subclass's single-element add and remove, and iteration wraps the
 * swimlanes' iterator in BoardRowIterator.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.youtrack.agile.sprint.Board

abstract class BoardSwimlanes(open val board: Board) : MutableCollection<BoardRow>, Sequence<BoardRow> {
    abstract val swimlanes: Collection<BoardRow>
    override val size: Int
        get() = swimlanes.size
    
    override fun isEmpty(): Boolean {
        return swimlanes.isEmpty()
    }
    
    override fun contains(element: BoardRow): Boolean {
        return swimlanes.contains(element)
    }
    
    override fun containsAll(elements: Collection<BoardRow>): Boolean {
        return swimlanes.containsAll(elements)
    }
    
    override fun addAll(elements: Collection<BoardRow>): Boolean {
        // Every element is passed to add, since map does not stop early, and the result is true if
        // at least one add reported a change.
        return elements.map { add(it) }.any { it }
    }
    
    override fun retainAll(elements: Collection<BoardRow>): Boolean {
        // Always throws, so retainAll cannot be used on any swimlane collection.
        throw UnsupportedOperationException()
    }
    
    override fun removeAll(elements: Collection<BoardRow>): Boolean {
        // Like addAll, it attempts every element and returns true when any single remove
        // succeeded.
        return elements.map { remove(it) }.any { it }
    }
    
    abstract val numberOfOrdered: Int
    
    override fun iterator(): MutableIterator<BoardRow> {
        return BoardRowIterator(swimlanes.iterator())
    }
}
