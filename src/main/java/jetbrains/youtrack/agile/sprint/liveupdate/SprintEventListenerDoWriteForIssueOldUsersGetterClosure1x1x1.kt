/*
 * Captures an id iterable and hands out a lazy entity view of it.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityId

internal class SprintEventListenerDoWriteForIssueOldUsersGetterClosure1x1x1(private val receiver: Iterable<EntityId>) : () -> Iterable<TransientEntity> {
    /**
     * Each invoke builds a new wrapper over the same receiver, and ids resolve only during
     * iteration.
     */
    override fun invoke(): Iterable<TransientEntity> =
            OldUsersMapLazy(receiver)
}
