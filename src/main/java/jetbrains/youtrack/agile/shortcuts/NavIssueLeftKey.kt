/*
 * Returns the unmodified KeyList.LEFT key; NavIssueLeft binds it with no UserOS.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.KeyKt
import jetbrains.charisma.shortcuts.KeyList

object NavIssueLeftKey : () -> KeyKt {
  override operator fun invoke(): KeyKt {
    return KeyList.LEFT
  }
}
