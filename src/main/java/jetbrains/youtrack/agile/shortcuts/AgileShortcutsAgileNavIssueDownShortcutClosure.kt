/*
 * Names a LocalizedKeyStroke NavIssueDown and binds NavIssueDownKey with one bind call that passes
 * no UserOS, so no macOS-specific key is set here.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke

object AgileShortcutsAgileNavIssueDownShortcutClosure : (LocalizedKeyStroke) -> Unit {
  override operator fun invoke(keyStroke: LocalizedKeyStroke): Unit {
    keyStroke.name = "NavIssueDown"
    keyStroke.bind { NavIssueDownKey() }
  }
}
