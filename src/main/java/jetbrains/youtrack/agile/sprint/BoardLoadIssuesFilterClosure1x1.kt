/*
 * Predicate that accepts an issue only when its entity id is in the captured EntityIdSet.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.exodus.entitystore.iterate.EntityIdSet
import jetbrains.youtrack.persistent.XdIssue

internal class BoardLoadIssuesFilterClosure1x1(private val set: EntityIdSet) : Function1<XdIssue, Boolean> {
    override fun invoke(issue: XdIssue): Boolean {
        return set.contains(issue.entityId)
    }
}
