// Stand-in for the YouTrack tracker: reports (the host keeps one report of each sprint-based report type for each sprint)
package jetbrains.youtrack.reports

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

/**
 * A new sprint gets a report of each mapped report type that has a `sprint` link (the burndown and the cumulative flow
 * of the agile plug-in); when a sprint is removed, so are its reports.
 */
class SprintReports(private val reportTypeMapping: ReportTypeMapping) : EntityAdapter<Entity>() {
    private val store get() = TransientEntityStoreImpl.INSTANCE

    private val sprintReportTypes
        @Suppress("UNCHECKED_CAST")
        get() = reportTypeMapping.reportTypes.filter { store.dbName(it.entityType, SPRINT) != null } as List<XdEntityType<XdEntity>>

    @PostConstruct
    fun start() {
        store.addListener(SPRINT_TYPE, this)
    }

    @PreDestroy
    fun stop() {
        store.removeListener(SPRINT_TYPE, this)
    }

    override fun addedSyncBeforeConstraints(added: Entity) {
        sprintReportTypes.forEach { type -> type.new { DirectedAssociationSemantics.setToOne(entity, SPRINT, added) } }
    }

    /** The reports of a removed sprint are those whose (required) sprint link now leads nowhere. */
    override fun removedSyncBeforeConstraints(removed: Entity) {
        sprintReportTypes.forEach { type ->
            type.entityIterable.filter { it.getLink(SPRINT) == null }.toList().forEach { EntityOperations.remove(it) }
        }
    }

    private companion object {
        const val SPRINT_TYPE = "Sprint"
        const val SPRINT = "sprint"
    }
}
