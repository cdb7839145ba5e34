/*
 * Sets the keystroke name to MoveIssueRight and registers two key suppliers: MoveIssueRightMacKey
 * under UserOS.MACINTOSH, and MoveIssueRightKey through bind with no OS argument.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

object AgileShortcutsAgileMoveIssueRightShortcutClosure : (LocalizedKeyStroke) -> Unit {
  override operator fun invoke(keyStroke: LocalizedKeyStroke): Unit {
    keyStroke.name = "MoveIssueRight"
    keyStroke.bind(UserOS.MACINTOSH) { MoveIssueRightMacKey() }
    keyStroke.bind { MoveIssueRightKey() }
  }
}
