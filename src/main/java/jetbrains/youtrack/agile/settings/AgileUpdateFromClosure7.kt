/*
 * Looks up the User owning the captured entity rather than the Agile argument. That entity must be
 * an Agile with a non-null owner.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity

internal class AgileUpdateFromClosure7(private val entity: Entity) : (Agile) -> User {
  override fun invoke(it: Agile): User = User.find((entity as Agile).owner!!)
}
