/*
 * Read-only iterator that hands next and hasNext to the wrapped iterator; remove always throws
 * UnsupportedOperationException.
 */
package jetbrains.youtrack.agile.sprint.row

internal class BoardRowIterator(val sourceIterator: Iterator<BoardRow>) : MutableIterator<BoardRow> {

    override fun next(): BoardRow {
        return sourceIterator.next()
    }

    override fun hasNext(): Boolean {
        return sourceIterator.hasNext()
    }

    override fun remove() {
        throw UnsupportedOperationException()
    }

}
