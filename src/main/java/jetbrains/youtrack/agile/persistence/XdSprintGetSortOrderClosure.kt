/*
 * Exposes the sort order's state column link as a reusable property reference.
 */
package jetbrains.youtrack.agile.persistence

import kotlin.reflect.KMutableProperty1

internal val XdSprintGetSortOrderClosure: KMutableProperty1<XdStateSortOrder, XdAgileColumn> = XdStateSortOrder::state
