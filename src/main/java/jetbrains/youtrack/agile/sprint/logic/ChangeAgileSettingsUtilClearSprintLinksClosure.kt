/*
 * Strips the explicit issue links from one sprint of an agile, then hands the remaining sprint
 * queue back to ChangeAgileSettingsUtil.clearSprintLinks, so that sprints are processed one job
 * after another. Removal goes through ExplicitSprintLogicImpl and is flushed in batches. Each run
 * either continues with the queue, logs what was left when the job container is already finished,
 * or runs the finish callback once the queue is empty.
 */
package jetbrains.youtrack.agile.sprint.logic

import java.util.Queue

import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.legacy.flush

import kotlinx.dnq.query.asIterable

/**
 * The queue is shared with clearSprintLinks, and finishedCallback may be null.
 */
internal class ChangeAgileSettingsUtilClearSprintLinksClosure(private val agile: XdAgile,
                                                              private val sprint: XdSprint,
                                                              private val queue: Queue<XdSprint>,
                                                              private val container: UserActionJobContainer,
                                                              private val finishedCallback: Runnable?) : Runnable {
    override fun run() {
        try {
            val sprintLogic = ExplicitSprintLogicImpl(agile)
            var i = 0
            // Flushes every 100 removals and logs every 1000. With 250 issues it flushes at 100,
            // at 200 and then at 250, and the flush at 250 also writes a log line.
            sprintLogic.getExplicitIssues(sprint).asIterable().forEach { issue ->
                sprintLogic.removeIssue(sprint, issue)
                ++i
                if (i % 100 == 0) {
                    flush()
                    if (i % 1000 == 0) {
                        ChangeAgileSettingsUtil.logger.info { "Migrated $i issues from sprint $sprint" }
                    }
                }
            }
            // If there were no issues, i is 0, so no flush or log happens here.
            if (i % 100 != 0) {
                flush()
                ChangeAgileSettingsUtil.logger.info { "Migrated $i issues from sprint $sprint" }
            }
        } finally {
            // This is in finally, so the queue continues even when a removal throws.
            if (!queue.isEmpty()) {
                if (container.isFinished) {
                    // If the container has already finished, no further job can be scheduled, so
                    // the number of unprocessed sprints is logged.
                    ChangeAgileSettingsUtil.logger.error { "Missing on migration: ${queue.size} sprints from agile ${agile.entityId}" }
                } else {
                    ChangeAgileSettingsUtil.clearSprintLinks(container, agile, queue, finishedCallback)
                }
            } else {
                // The callback runs only after the last sprint has been cleared.
                finishedCallback?.run()
            }
        }
    }

}
