/*
 * Acts as a sprint predicate that keeps a sprint unless shouldSkipAsCardSubtaskForParent reports
 * that the issue should be skipped there as a card subtask of the given parent. Of the constructor
 * values, invoke reads only parent, sprintLogic and swimlanesLogic.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.shouldSkipAsCardSubtaskForParent
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.sprint.logic.QuerySprintLogic
import jetbrains.youtrack.persistent.XdIssue

import java.util.concurrent.atomic.AtomicReference

/**
 * Implements (XdSprint) -> Boolean, so an instance can be passed anywhere a sprint filter function
 * is expected.
 */
internal class SprintListenerContainerCompanionGetAllIssueSprintsInlinedWithLambda2(private val sprintLogic: QuerySprintLogic,
                                      private val swimlanesLogic: SwimlaneSettingsLogic,
                                      private val agile: XdAgile,
                                      private val xdIssue: XdIssue,
                                      private val result: AtomicReference<Sequence<XdSprint>?>,
                                      private val parent: XdIssue,
                                      private val issue: TransientEntity,
                                      private val accept: ((XdAgile) -> Boolean)?,
                                      private val project: Entity,
                                      private val ignoreQuery: Boolean) : (XdSprint) -> Boolean {
    // Keeps only sprints where the issue is not shown as a card subtask of the parent
    override fun invoke(sprint: XdSprint) = !sprint.shouldSkipAsCardSubtaskForParent(parent, sprintLogic, swimlanesLogic)
}
