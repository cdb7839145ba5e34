/*
 * Supplies on demand the message for a failure closing a sprint listener.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntityStore

internal class SprintListenerContainerCloseInlinedForEachLambda1(val listener: SprintEventListener,
                                        val store: TransientEntityStore) : () -> String {

    /**
     * Built anew on each call; ends with a trailing space.
     */
    override fun invoke() = "Exception while closing listener for sprint " + listener.sprint.toIdString() +
            " and store " + store.persistentStore.location + ' '

}
