/*
 * Presents a sequence of custom field prototypes as CustomField objects. Each call to iterator
 * opens a new iterator over the source and hands out one wrapped entity per next call, with
 * hasNext delegating to the same source iterator.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.youtrack.gaprest.db.XodusDatabase

// Lazily wraps each prototype's entity as a CustomField while iterating
class AgileAvailableColumnFieldsSpecialInlinedMapLazyClosure2x1(private val source: Iterable<XdCustomFieldPrototype>) : Iterable<CustomField> {

    override fun iterator(): Iterator<CustomField> {
        return object : MutableIterator<CustomField> {
            private val itr = source.iterator()

            override fun next(): CustomField {
                val next = itr.next()
                // The prototype's entity, not the prototype itself, is what gets wrapped, using
                // the CustomField class as the target type.
                return XodusDatabase.wrap(CustomField::class.java, next.entity)
            }

            override fun hasNext(): Boolean = itr.hasNext()

            /**
             * Removal always throws, so the source can't be changed through this view.
             */
            override fun remove() {
                throw UnsupportedOperationException("Operation is not supported for read-only collection")
            }
        }
    }
}
