/*
 * Moves unresolved issues from one sprint to another in two phases. The calling request moves the
 * first syncNumber issues of an IssuesStream. A MoveIssuesJob, queued for the logged-in user, then
 * moves the rest of that same stream. The Entity overload wraps raw entities as Sprint and
 * delegates.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.copySortOrder
import jetbrains.youtrack.agile.sprint.persistent.SprintIssuesMovingHandler
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

class SprintIssuesService : SprintIssuesMovingHandler {
    /**
     * This is the size of the synchronous batch. MoveIssuesJob drops this many issues from the
     * same stream, so both phases rely on this one value.
     */
    val syncNumber = 1000
    fun moveUnresolvedIssues(source: Sprint, target: Sprint) {
        statisticsService.incForUser(StatisticsFeatureDescription("agile", "sprintWithMoveToNextCreated"))
        val stream = IssuesStream(source, target)
        stream.take(syncNumber).move()
        val user = loggedInUser
        // The synchronous moves are flushed before the job is queued, so the job's own transaction
        // starts from persisted changes.
        flush()
        userActionJobContainer.getOrCreateJob(MoveIssuesJob(this, user, stream), "Move issues to next sprint")
        source.xdEntity.copySortOrder(target.xdEntity)
    }

    override fun moveUnresolvedIssues(source: Entity, target: Entity) {
        moveUnresolvedIssues(
                XodusDatabase.wrap(Sprint::class.java, source),
                XodusDatabase.wrap(Sprint::class.java, target)
        )
    }

    fun unresolvedIssuesOf(sprint: Sprint): XdQuery<XdIssue> = sprint.unresolvedIssues()
}
