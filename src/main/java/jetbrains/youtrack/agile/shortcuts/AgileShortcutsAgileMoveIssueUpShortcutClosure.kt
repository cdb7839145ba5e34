/*
 * Names the keystroke MoveIssueUp and binds MoveIssueUpMacKey (CMD plus UP) for UserOS.MACINTOSH
 * and MoveIssueUpKey (CTRL plus UP) with no OS given.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

object AgileShortcutsAgileMoveIssueUpShortcutClosure : (LocalizedKeyStroke) -> Unit {
  override operator fun invoke(keyStroke: LocalizedKeyStroke): Unit {
    keyStroke.name = "MoveIssueUp"
    keyStroke.bind(UserOS.MACINTOSH) { MoveIssueUpMacKey() }
    keyStroke.bind { MoveIssueUpKey() }
  }
}
