/*
 * Registers the issue-sprint association in the model metadata at application start, reserves
 * store ids for its link and property names, initialises the agile cache and then adds every
 * injected listener; stopping removes the association and each listener.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.persistent.XdIssue
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("agileEntityListeners")
class AgileListeners : AppLifecycleListener {

    /**
     * Spring injects every AgileEntityListener bean; each one is added on start and removed on
     * stop.
     */
    @Autowired
    lateinit var listeners: Collection<AgileEntityListener<*>>

    override fun start() {

        val md = DnqUtils.getModelMetaData()

        // register the issue <-> sprint association and its store ids once
        if (!md.hasAssociation(XdIssue.entityType, XdSprint.entityType, "_sprints")) {

            md.addAssociation(
                XdIssue.entityType, XdSprint.entityType, AssociationType.Undirected,
                "_sprints", AssociationEndCardinality._0_n, false, true, false, false,
                "_issues", AssociationEndCardinality._0_n, false, false, false, true
            )

            val persistentStore = persistentEntityStore
            // With true as the last argument, getLinkId and getPropertyId create any id that is
            // missing, inside the transaction that must be current here.
            val txn = persistentStore.andCheckCurrentTransaction
            persistentStore.getLinkId(txn, "_sprints", true)
            persistentStore.getLinkId(txn, "_issues", true)
            persistentStore.getPropertyId(txn, "resolved", true)
            persistentStore.getPropertyId(txn, "customOrder", true)
        }

        // The cache is initialised before any listener is added.
        agileCache.init()
        listeners.forEach({ l -> l.add() })
    }

    override fun stop() {
        try {
            DnqUtils.getModelMetaData().removeAssociation(XdIssue.entityType, "_sprints")
        } catch (e: IllegalArgumentException) {
            logger.warn(e.message)
        }
        listeners.forEach({ l -> l.remove() })
    }

    companion object : KLogging()
}
