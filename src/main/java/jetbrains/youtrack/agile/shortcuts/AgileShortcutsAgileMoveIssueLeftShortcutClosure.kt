/*
 * Fills in a LocalizedKeyStroke named MoveIssueLeft. It binds MoveIssueLeftMacKey for
 * UserOS.MACINTOSH and MoveIssueLeftKey through the bind call that takes no OS.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

object AgileShortcutsAgileMoveIssueLeftShortcutClosure : (LocalizedKeyStroke) -> Unit {
  override operator fun invoke(keyStroke: LocalizedKeyStroke): Unit {
    keyStroke.name = "MoveIssueLeft"
    keyStroke.bind(UserOS.MACINTOSH) { MoveIssueLeftMacKey() }
    keyStroke.bind { MoveIssueLeftKey() }
  }
}
