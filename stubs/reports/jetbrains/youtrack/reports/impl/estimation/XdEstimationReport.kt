// Stand-in for the YouTrack tracker: reports (the entity type of the estimation report)
package jetbrains.youtrack.reports.impl.estimation

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

class XdEstimationReport(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEstimationReport>("EstimationReport", LegacyStoreContainer)
}
