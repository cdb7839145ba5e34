/*
 * Fills in a LocalizedKeyStroke for moving an issue down. It sets the name, then binds one key
 * supplier for UserOS.MACINTOSH and another through the bind call that takes no OS.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

object AgileShortcutsAgileMoveIssueDownShortcutClosure : (LocalizedKeyStroke) -> Unit {
  override operator fun invoke(keyStroke: LocalizedKeyStroke): Unit {
    keyStroke.name = "MoveIssueDown"
    keyStroke.bind(UserOS.MACINTOSH) { AgileShortcutsAgileMoveIssueDownShortcutClosure1x1() }
    keyStroke.bind { AgileShortcutsAgileMoveIssueDownShortcutClosure1x2() }
  }
}
