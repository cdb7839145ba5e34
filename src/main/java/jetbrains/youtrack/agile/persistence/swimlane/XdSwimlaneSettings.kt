/*
 * Defines the abstract base for swimlane settings owned by an agile board. The stored values, the
 * unused value and the filter query are read and written through the legacy mpsType helper on the
 * underlying entity. Subclasses supply the swimlane ids for a sprint and the logic object.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdParent

abstract class XdSwimlaneSettings(entity: Entity) : XdEntity(entity) {
  companion object : XdLegacyEntityType<SwimlaneSettingsImpl, XdSwimlaneSettings>() {
    val NO_SWIMLANE_ID: Long = -1

  }

  /**
   * Reverse end of XdAgile::swimlaneSettings, so each settings entity belongs to exactly one
   * board.
   */
  var parent: XdAgile by xdParent(XdAgile::swimlaneSettings)
  var enabled: Boolean by xdBooleanProp()
  /**
   * Both accessors pass straight to mpsType on each call; nothing is cached on this object.
   */
  var stringValues: Iterable<String>
    get() = mpsType.getValues(entity)
    set(value) = mpsType.setValues(value, entity)

  /**
   * Yields null when mpsType finds no unused value; otherwise the result is wrapped as an
   * XdEntity.
   */
  fun getUnusedValue(project: XdProject): Any? {
    return mpsType.getUnusedValueForProject(project.entity, entity)?.toXdEntity()
  }

  val filterSwimlanesQuery: String
    get() = mpsType.getFilterSwimlanesQuery(entity)

  abstract fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long>
  abstract val settingsLogic: SwimlaneSettingsLogic
}
