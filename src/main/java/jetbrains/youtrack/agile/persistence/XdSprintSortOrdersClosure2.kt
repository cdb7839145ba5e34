package jetbrains.youtrack.agile.persistence

import kotlin.reflect.KMutableProperty1

/**
 * Exposes the sort order's parent sprint link as a reusable property reference.
 */
internal val XdSprintSortOrdersClosure2: KMutableProperty1<XdStateSortOrder, XdSprint> = XdStateSortOrder::sprint
