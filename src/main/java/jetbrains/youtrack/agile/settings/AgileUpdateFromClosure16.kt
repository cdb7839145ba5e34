/*
 * Maps an Agile to its visibleFor group looked up through UserGroup.findSecured. It returns null
 * when visibleFor is unset.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.security.UserGroup

internal object AgileUpdateFromClosure16 : (Agile) -> UserGroup? {
  override fun invoke(it: Agile): UserGroup? {
    return it.visibleFor?.let { UserGroup.findSecured(it) }
  }
}
