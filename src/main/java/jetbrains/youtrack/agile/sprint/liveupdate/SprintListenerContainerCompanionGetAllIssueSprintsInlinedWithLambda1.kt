/*
 * Adapts a predicate on agile entities into a predicate on sprints, so sprints can be filtered by
 * the agile they belong to.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint

internal class SprintListenerContainerCompanionGetAllIssueSprintsInlinedWithLambda1(private val issue: TransientEntity,
                                      private val accept: (XdAgile) -> Boolean,
                                      private val project: Entity,
                                      private val ignoreQuery: Boolean) : (XdSprint) -> Boolean {
    /**
     * Looks up the sprint's agile and returns whatever accept answers for it.
     */
    override fun invoke(sprint: XdSprint) = accept(sprint.agile)

}
