/*
 * Declares an extension that sets up a child collection whose elements keep an order, creating an
 * OrderedChildDatabaseEntities for each source entity. The two order property names are built from
 * the source's entity type and the link name.
 */
@file:JvmName("OrderedChildDatabaseEntitiesKt")

package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.child_collection
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.ordered_child_many(clazz: KClass<Target>, property: KProperty1<Target, Self?>, name: String = property.name)
        = child_collection<Self, Target>(clazz, name) { source, linkName, oppositeName, type ->
    val selfEntityType = source.entityType
    // For entity type "Board" and link "columns" this gives
    // "_int_association_order_Board_columns", so each type-and-link pair gets its own order names.
    val associationOrderName = "_int_association_order_" + selfEntityType + "_" + linkName
    val elementOrderName = "_int_element_order_" + selfEntityType + "_" + linkName
    OrderedChildDatabaseEntities(source, linkName, oppositeName, type, associationOrderName, elementOrderName)
}
