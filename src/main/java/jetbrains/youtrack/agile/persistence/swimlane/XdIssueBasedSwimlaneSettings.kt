/*
 * Holds swimlane settings that split a board into one swimlane per issue, storing a required
 * custom field prototype link plus two optional strings. The swimlane ids for a sprint are the
 * local entity ids of that sprint's reported issues. Behaviour beyond storage goes to an
 * IssueBasedSwimlanesLogic built around this entity.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.IssueBasedSwimlaneSettingsImpl
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.gaprest.db.util.asIterable

import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdIssueBasedSwimlaneSettings(entity: Entity) : XdSwimlaneSettings(entity) {
  companion object : XdLegacyEntityType<IssueBasedSwimlaneSettingsImpl, XdIssueBasedSwimlaneSettings>() {
    // newly created settings start out enabled
    override fun new(init: XdIssueBasedSwimlaneSettings.() -> Unit): XdIssueBasedSwimlaneSettings {
      return super.new {
        // Set before running the caller's init block, so that block can still turn it off.
        this.enabled = true
        this.init()
      }
    }
  }

  var field by xdLink1(XdCustomFieldPrototype)
  var values: String? by xdStringProp()
  var defaultCardType: String? by xdStringProp()
  override fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long> {
    // The order is whatever getReportedIssues yields; no sorting happens here.
    return sprint.getReportedIssues().asIterable().map { it.entityId.localId }
  }

  /**
   * A new logic object is built on every read, so it holds no state between calls.
   */
  override val settingsLogic: SwimlaneSettingsLogic
    get() = IssueBasedSwimlanesLogic(this)
}
