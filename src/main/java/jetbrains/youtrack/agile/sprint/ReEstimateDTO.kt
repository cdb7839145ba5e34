/*
 * Data record holding an issue's old and new values with a set of agile entity ids.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.persistent.IssueContainingDTO

data class ReEstimateDTO(val old: Any?, val new: Any?, val agiles: Set<EntityId>, override val issue: EntityId) : IssueContainingDTO
