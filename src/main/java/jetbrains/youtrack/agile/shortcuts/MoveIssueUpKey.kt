/*
 * Returns CTRL combined with KeyList.UP; MoveIssueUp binds it through the bind call that takes no
 * UserOS.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.KeyKt
import jetbrains.charisma.shortcuts.KeyList

object MoveIssueUpKey : () -> KeyKt {
  override operator fun invoke(): KeyKt {
    return CTRL + KeyList.UP
  }
}
