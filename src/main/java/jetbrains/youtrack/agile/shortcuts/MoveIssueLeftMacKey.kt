/*
 * Builds the MoveIssueLeft key for UserOS.MACINTOSH by combining the CMD modifier with
 * KeyList.LEFT.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.KeyKt
import jetbrains.charisma.shortcuts.KeyList

object MoveIssueLeftMacKey : () -> KeyKt {
  override operator fun invoke(): KeyKt {
    return CMD + KeyList.LEFT
  }
}
