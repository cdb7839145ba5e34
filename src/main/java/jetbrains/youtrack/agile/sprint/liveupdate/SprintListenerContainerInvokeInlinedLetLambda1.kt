/*
 * Routes one in-memory live update event to the sprint board and backlog listeners held by a
 * SprintListenerContainer. The class is a no-argument function object, and calling it runs
 * handleEvent. handleEvent reads the container's sprint-to-listener map and branches on the
 * runtime type of the payload. It turns stored references into transient entities through the
 * store and hands each case to a handler on the container. Timings checkpoints bracket the work,
 * and a payload of any other type records only those checkpoints.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.smartui.content.Timings
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.ReEstimateDTO
import jetbrains.youtrack.agile.sprint.RemoveFromAgileDTO
import jetbrains.youtrack.agile.sprint.RemoveFromSprintDTO
import jetbrains.youtrack.agile.sprint.ReorderEventType
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.event.liveupdate.get
import jetbrains.youtrack.event.liveupdate.issue
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.event.persistent.ContextDataDTO
import jetbrains.youtrack.event.persistent.DirectDTO
import jetbrains.youtrack.event.persistent.InMemoryEvent
import jetbrains.youtrack.event.persistent.MessageDTO
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

// Dispatches a live update payload to the sprint and backlog listeners inside a transaction
internal class SprintListenerContainerInvokeInlinedLetLambda1(private val timings: Timings, private val payload: Any?, private val container: SprintListenerContainer, private val event: InMemoryEvent) : () -> Unit {
  override fun invoke(): Unit = handleEvent()

  fun handleEvent() {
    timings.checkpoint("txn")
    // The sprint listener map is read once here, and every branch that looks up a sprint listener
    // uses this same read view.
    val sprintIdToListener = container.sprintToListener.beginRead()
    if (payload is DirectDTO) {
      val issue = payload.issue()
      val project = AssociationSemantics.getToOne(issue, "project") as TransientEntity
      // Only sprints of the issue that have a registered listener receive the update; the rest are
      // skipped.
      for (sprint in SprintListenerContainer.getAllIssueSprints(issue, project, true)) {
        val listener = sprintIdToListener.get(sprint.entity as TransientEntity)
        if (listener != null) {
          // A subtasks-only change goes to the subtask handler, so the old project, groups and
          // users are not passed on.
          if (payload.subtasksOnly) {
            container.handleIssueSubtasks(issue, listener)
          } else {
            container.handleIssue(issue, XodusDatabase.wrap(Sprint::class.java, sprint.entity), listener, payload.oldProject, payload.oldGroups, payload.oldUsers)
          }
        }
      }
      // Backlog subscriptions of the current project are collected first.
      var sub = container.getBacklogSubscriptions(project)
      val oldProject = payload.oldProject
      // When the issue came from another project, that project's backlog subscriptions are added,
      // so backlogs of both projects see the change.
      if (oldProject != null) {
        sub = (sub + container.getBacklogSubscriptions(oldProject.toTransientEntity(transientEntityStore)))
      }
      for (backlogSubscription in sub) {
        container.onBacklogSubscription(backlogSubscription, issue, project)
      }
    } else if (payload is RemoveFromSprintDTO) {
      // Removal from a sprint reaches only the one listener registered for the target sprint.
      val listener = sprintIdToListener.get(payload.target.toTransientEntity(transientEntityStore))
      if (listener != null) {
        container.handleIssueRemove(payload.issue(), payload.matchesBacklog, listener)
      }
    } else if (payload is RemoveFromAgileDTO) {
      // An agile can map to several listeners, and each of them gets the removal.
      val agileIdToListener = container.agileToListeners.beginRead()
      val listeners = agileIdToListener.get(payload.target.toTransientEntity(transientEntityStore))
      if (listeners != null) {
        for (listener in listeners) {
          container.handleIssueRemove(payload.issue(), payload.matchesBacklog, listener)
        }
      }
    } else if (payload is ReEstimateDTO) {
      val issue = payload.issue()
      val project = AssociationSemantics.getToOne(issue, "project")
      // The !! assumes the issue has a project; a null project throws here.
      for (sprint in SprintListenerContainer.getAllIssueSprints(issue, project!!, true)) {
        val listener = sprintIdToListener.get(sprint.entity as TransientEntity)
        if (listener != null) {
          // A listener gets the re-estimate only when its sprint's agile id is in the payload's
          // agile list.
          if (payload.agiles.contains(sprint.agile.entityId)) {
            container.handleIssueReEstimate(issue, payload.old, payload.new, listener)
          }
        }
      }
    } else if (payload is MessageDTO) {
      val issue = payload.issue()
      val author = payload.author.toTransientEntity(transientEntityStore)
      val matchingSprints = LinkedHashMap<TransientEntity, Set<Subscription>>()
      val project = AssociationSemantics.getToOne(issue, "project")
      for (sprint in SprintListenerContainer.getAllIssueSprints(issue, project!!, true)) {
        val listener = sprintIdToListener.get(sprint.entity as TransientEntity)
        if (listener != null) {
          // A null result means no subscriptions matched; otherwise the returned subscriptions are
          // stored as a set for that sprint. LinkedHashMap keeps the order in which sprints were
          // visited.
          val ids = container.handleMessage(issue, author, payload.messages, listener)
          ids?.let { matchingSprints.put(sprint.entity as TransientEntity, it.toSet()) }
        }
      }
      for (backlogSubscription in container.getBacklogSubscriptions(AssociationSemantics.getToOne(issue, "project") as TransientEntity)) {
        // Each backlog subscription receives the per-sprint matches found above along with the
        // message.
        container.onBacklogMessage(backlogSubscription, payload, issue, matchingSprints)
      }
    } else if (payload is ContextDataDTO) {
      val target = payload.target.toTransientEntity(transientEntityStore)
      val listener = sprintIdToListener.get(target)
      if (listener != null) {
        container.handleReorder(ReorderEventType.SPRINT, payload.data, listener)
      }
      // A SavedQuery target can be the backlog of one or more agiles, and every listener of each
      // such agile gets a BACKLOG reorder.
      if (target.type == "SavedQuery") {
        val agileIdToListener = container.agileToListeners.beginRead()
        for (agile in XdAgile.query(XdAgile::backlog eq target.toXd()).entityIterable) {
          val listeners = agileIdToListener.get(agile as TransientEntity)
          if (listeners != null) {
            for (backlogListener in listeners) {
              container.handleReorder(ReorderEventType.BACKLOG, payload.data, backlogListener)
            }
          }
        }
      }
    }
    // Closing checkpoint recorded after whichever branch ran, including when no branch matched.
    timings.checkpoint("handle")
  }
}
