/*
 * Exposes the sort order's non-null swimlaneId as a reusable property reference.
 */
package jetbrains.youtrack.agile.persistence

import kotlin.reflect.KMutableProperty1

internal val XdSprintGetSortOrderClosure2: KMutableProperty1<XdStateSortOrder, Long> = XdStateSortOrder::swimlaneId
