/*
 * Keeps a parent entity's child collection in insertion order: each added child gets an integer
 * order value, and reads come back sorted by it. The parent holds a running counter under
 * associationOrderName. add raises that counter and writes the result onto the child under
 * elementOrderName, while clear resets the counter to 0 so that numbering restarts.
 */
package jetbrains.youtrack.agile.settings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.SortByProperty
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass

open class OrderedChildDatabaseEntities<Source : DatabaseEntity, Target : DatabaseEntity>(
        source: Source,
        name: String,
        oppositeName: String,
        entityType: KClass<out Target>,
        private val associationOrderName: String,
        private val elementOrderName: String
) : ChildDatabaseEntities<Source, Target>(source, name, oppositeName, entityType) {

    override fun getIterable(): Iterable<Entity> {
        // Ascending sort on the child's order property, so earlier additions come first.
        val sortBy = SortByProperty(null, elementOrderName, true)
        return QueryOperations.query(super.getIterable(), XodusDatabase.getName(entityType.simpleName!!), sortBy)
    }

    override fun add(element: Target): Boolean {
        val result = super.add(element)
        val unwrappedSource = unwrapSource(source)
        val maxAssociationOrder = PrimitiveAssociationSemantics.get(unwrappedSource, associationOrderName, Integer.TYPE, 0)
        val offset = 256
        // Order values are spaced by 256, not 1: a counter of 512 gives the new child 768, and a
        // missing counter counts as 0, giving 256.
        val maxOrder = (maxAssociationOrder ?: 0) + offset
        val elementOrdinal = PrimitiveAssociationSemantics.set(unwrappedSource, associationOrderName, maxOrder, Integer.TYPE)
        // The value returned by the counter update becomes the new child's order value.
        PrimitiveAssociationSemantics.set(unwrapTarget(element), elementOrderName, elementOrdinal, Integer.TYPE)
        return result
    }

    override fun clear() {
        super.clear()
        val unwrappedSource = unwrapSource(source)
        PrimitiveAssociationSemantics.set(unwrappedSource, associationOrderName, 0, Integer.TYPE)
    }
}
