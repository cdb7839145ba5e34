/*
 * Registers a removal listener for sprint entities that unlinks the sprint from each issue its
 * "_issues" link points to. start adds the listener to the events multiplexer and stop removes the
 * same instance, so both depend on the injected proxy.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.exodus.entitystore.iterate.EntityFromLinksIterable
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service
class RemoveSprintListener : AppLifecycleListener {

  @Autowired
  lateinit var eventsMultiplexerProxy: EventsMultiplexerProxy

  // Unlinks all issues from a sprint that is being removed
  val sprintsListener: EntityAdapter<Entity> = object : EntityAdapter<Entity>() {
    override fun removedSyncBeforeConstraints(removed: Entity) {
      val transientSession = DnqUtils.getCurrentTransientSession()
      transientSession.addChangeAndRun {
        val txn = transientSession.transientChangesTracker.snapshot
        val store = txn.store
        // Passing false looks up the id without creating one; a negative result means no "_issues"
        // link exists in the store, so the sprint can have no issues to unlink.
        val issuesLinkId = store.getLinkId(txn, "_issues", false)
        if (issuesLinkId >= 0) {
          // The persistent entity supplies the id and link target that the snapshot transaction
          // can resolve.
          val sprintRef = (removed as TransientEntity).persistentEntity
          EntityFromLinksIterable(txn, sprintRef.id, issuesLinkId).forEach {
            // Deletes the reverse link from each issue, so no issue still points at the removed
            // sprint.
            it.deleteLink("_sprints", sprintRef)
          }
        }
        true
      }
    }
  }

  override fun start() {
    eventsMultiplexerProxy.addListener(XdSprint.entityType, sprintsListener)
  }

  override fun stop() {
    eventsMultiplexerProxy.removeListener(XdSprint.entityType, sprintsListener)
  }
}
