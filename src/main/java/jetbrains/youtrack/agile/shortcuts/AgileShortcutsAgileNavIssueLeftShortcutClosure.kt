/*
 * Names a LocalizedKeyStroke NavIssueLeft and binds NavIssueLeftKey, which returns the bare LEFT
 * key, through one bind call with no UserOS.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke

object AgileShortcutsAgileNavIssueLeftShortcutClosure : (LocalizedKeyStroke) -> Unit {
  override operator fun invoke(keyStroke: LocalizedKeyStroke): Unit {
    keyStroke.name = "NavIssueLeft"
    keyStroke.bind { NavIssueLeftKey() }
  }
}
