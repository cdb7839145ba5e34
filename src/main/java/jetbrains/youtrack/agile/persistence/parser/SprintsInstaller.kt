/*
 * Turns sprints into prefix-tree options keyed by sprint name, each backed by a
 * `SprintFieldValue`. Once `listen` runs, it follows sprint entity changes. Sprints on boards with
 * sprints disabled are not added, and they never request an update.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.XdOptionKeyInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.gaprest.transientEntityStore

import kotlinx.dnq.listener.addListener

open class SprintsInstaller : XdOptionKeyInstaller<XdSprint>(SprintPrefixTreeCreator.SPRINT) {
  override fun getOption(entity : XdSprint) : String {
    return entity.name
  }

  internal fun addSprint(entity : XdSprint) {
    add(entity)
  }

  internal fun removeSprint(entity : XdSprint) {
    remove(entity)
  }

  override fun createFieldValue(entity : XdSprint, matchingStart : Int) : BaseFieldValue<XdSprint> {
    return SprintFieldValue(entity, matchingStart)
  }

  override fun requiresUpdate(old : XdSprint, current : XdSprint) : Boolean {
    // When the board has sprints disabled, an update is never requested, even if the name or
    // archived flag changed.
    if (current.agile.disableSprints) {
      return false
    }
    // A change in the archived flag also counts as needing an update, on top of the base
    // installer's rules.
    return super.requiresUpdate(old, current) || (old.archived != current.archived)
  }

  open fun listen() {
    // Registers this installer with the entity store; `SprintFieldType.listen` calls it after
    // construction.
    XdSprint.addListener(transientEntityStore, this)
  }

  override fun addedAsync(added : XdSprint) {
    // Sprints added to a board with sprints disabled get no key.
    if (added.agile.disableSprints) {
      return
    }
    super.addedAsync(added)
  }
}
