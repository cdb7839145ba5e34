/*
 * Chooses the sprint logic implementation for a board, accepting either a raw entity or its typed
 * wrapper. Non-explicit boards use the query logic when sprints are disabled, or field logic when
 * a sync field is set. All other boards, including non-explicit ones with sprints enabled but no
 * sync field, fall through to the explicit logics.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.persistent.SprintLogicProvider

import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component("sprintLogicProvider")
open class SprintLogicProviderImpl : SprintLogicProvider {

  override fun getSprintLogic(agile: Entity): XdSprintLogic {
    return getSprintLogic(agile.toXd<XdAgile>())
  }

  fun getSprintLogic(agile: XdAgile): XdSprintLogic {
    if (!agile.isExplicit) {
      if (agile.disableSprints) {
        return QueryNoSprintsLogicImpl(agile)
      }

      val sprintSyncField = agile.sprintSyncField
      if (sprintSyncField != null) {
        return FieldSprintLogicImpl(agile, sprintSyncField)
      }
    }

    if (agile.disableSprints) {
      return ExplicitNoSprintsLogicImpl(agile)
    }
    return ExplicitSprintLogicImpl(agile)
  }
}
