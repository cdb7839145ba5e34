// Stand-in for the YouTrack tracker: reports (the entity type of a sort field of the Gantt report)
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

class XdFieldSort(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldSort>("FieldSort", LegacyStoreContainer)
}
