/*
 * Pairs a leading and a moved database entity; both default to null.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class ReorderPair(
        open val leading: DatabaseEntity? = null,
        open val moved: DatabaseEntity? = null
)
