/*
 * Finishes a sprint-to-sprint issue move in the background. As the given user and inside one
 * transaction, it skips the first syncNumber issues of the stream, which the service already
 * moved, and moves the rest.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.main.principalManager
import jetbrains.exodus.database.TransientEntity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

internal class MoveIssuesJob(private val service: SprintIssuesService,
                             private val user: TransientEntity,
                             private val stream: IssuesStream) : Runnable {

    override fun run() {
        try {
            principalManager.setTemporaryServerPrincipal(user)
            DnqUtils.getTransientStore().transactional({
                stream.drop(service.syncNumber).moveSilently()
            })
        } finally {
            // This runs in finally so the temporary principal is cleared even when the move
            // throws.
            principalManager.unsetTemporaryServerPrincipal()
        }
    }
}
