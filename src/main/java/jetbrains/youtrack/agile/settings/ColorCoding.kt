/*
 * Base for a board's color coding settings that takes its access rules from the owning board. The
 * update and read checks delegate to the board entity's UPDATE and READ accessibility.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.helpers.parent_wrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

abstract class ColorCoding : XdDatabaseEntity(), Secured {
  // Owning board, resolved through the board's colorCoding link
  var agile: Agile? by nullableDelegate({ parent_wrapper(Agile::class.java, Agile::colorCoding) })

  /**
   * Throws when no board links to this color coding, because agile is then null.
   */
  override fun canUpdate(): Boolean = agile!!.xdEntity.isAccessible(Operation.UPDATE)
  override fun canAccess(): Boolean = agile!!.xdEntity.isAccessible(Operation.READ)
}
