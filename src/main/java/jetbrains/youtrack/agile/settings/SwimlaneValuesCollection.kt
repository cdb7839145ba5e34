/*
 * Presents the strings stored on an issue-based swimlane settings entity as a mutable collection
 * of SwimlaneValue objects. Each read builds new SwimlaneValue objects from the stored strings.
 * Each change rebuilds the whole list and writes it back, so nothing is cached between calls.
 */
package jetbrains.youtrack.agile.settings

open class SwimlaneValuesCollection(val parent: IssueBasedSwimlaneSettings) : MutableCollection<SwimlaneValue> {
    // Values are stored as plain strings on the persistent settings entity
    private var values: Collection<SwimlaneValue>
        get() = parent.xdEntity.stringValues.map { SwimlaneValue(it, parent) }
        set(value) {
            // Values without a name are dropped when written, so adding one leaves the stored
            // strings unchanged.
            parent.xdEntity.stringValues = value.mapNotNull { it.name }
        }

    override fun add(element: SwimlaneValue): Boolean {
        // Every mutator returns true, even when the stored list ends up unchanged.
        values = values + element
        return true
    }

    override fun addAll(elements: Collection<SwimlaneValue>): Boolean {
        values = values + elements
        return true
    }

    override fun clear() {
        parent.xdEntity.stringValues = emptyList()
    }

    override fun iterator(): MutableIterator<SwimlaneValue> {
        return object : MutableIterator<SwimlaneValue> {
            /**
             * Iterates over a list built when the iterator is created, so later changes to the
             * stored strings are not seen.
             */
            val sourceIterator = values.iterator()
            override fun hasNext() = sourceIterator.hasNext()
            override fun next() = sourceIterator.next()
            override fun remove() = throw UnsupportedOperationException()
        }
    }

    override fun remove(element: SwimlaneValue): Boolean {
        values = values - element
        return true
    }

    override fun removeAll(elements: Collection<SwimlaneValue>): Boolean {
        values = values - elements
        return true
    }

    override fun retainAll(elements: Collection<SwimlaneValue>): Boolean {
        // Keeps stored values in their original order, including duplicates, as long as elements
        // contains them.
        values = values.filter { elements.contains(it) }
        return true
    }

    override val size: Int
        get() = values.size

    override fun contains(element: SwimlaneValue): Boolean = values.contains(element)

    override fun containsAll(elements: Collection<SwimlaneValue>): Boolean = values.containsAll(elements)

    override fun isEmpty(): Boolean = values.isEmpty()
}
