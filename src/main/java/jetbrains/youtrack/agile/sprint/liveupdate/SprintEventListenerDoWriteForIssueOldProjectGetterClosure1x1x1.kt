/*
 * Captures one entity id and resolves it through the shared transientEntityStore only when the
 * getter is invoked.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.gaprest.transientEntityStore

internal class SprintEventListenerDoWriteForIssueOldProjectGetterClosure1x1x1(private val id: EntityId) : () -> TransientEntity {
    /**
     * Nothing is cached, so every invoke repeats the lookup.
     */
    override fun invoke(): TransientEntity = id.toTransientEntity(transientEntityStore)
}
