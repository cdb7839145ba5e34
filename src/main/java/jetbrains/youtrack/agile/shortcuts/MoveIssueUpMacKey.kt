/*
 * Returns CMD combined with KeyList.UP; MoveIssueUp binds it only for UserOS.MACINTOSH.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.KeyKt
import jetbrains.charisma.shortcuts.KeyList

object MoveIssueUpMacKey : () -> KeyKt {
  override operator fun invoke(): KeyKt {
    return CMD + KeyList.UP
  }
}
