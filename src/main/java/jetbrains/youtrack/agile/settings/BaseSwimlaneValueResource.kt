/*
 * REST sub-resource for a single swimlane value that can be replaced with PUT or removed with
 * DELETE. The actual work goes to the EntityReplacer and EntityRemover defaults. Both operations
 * first check that the owning swimlane settings allow updates. If they do not, the call fails with
 * a ForbiddenException carrying a localized message.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.PUT
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.youtrack.agile.Localization

import kotlin.reflect.KClass

abstract class BaseSwimlaneValueResource(value: SwimlaneValue, open val parent: IssueBasedSwimlaneSettings) :
  ReadOnlyEntity<SwimlaneValue>(value), EntityReplacer<SwimlaneValue>, EntityRemover<SwimlaneValue> {
  override val baseType: KClass<out SwimlaneValue> get() = SwimlaneValue::class

  override fun assertReplaceAccess() {
    assertAccess()
  }

  override fun assertDeleteAccess() {
    assertAccess()
  }

  /**
   * Shared by the replace and delete checks; permission comes from the parent settings, not from
   * the value itself.
   */
  private fun assertAccess() {
    if (!parent.canUpdate()) {
      throw ForbiddenException(Localization.cantUpdateBoard())
    }
  }
  @PUT
  override fun put(newEntity: Entity): Entity = super<EntityReplacer>.put(newEntity)

  @DELETE
  @Produces("application/json")
  override fun delete(): Response = super<EntityRemover>.delete()
}
