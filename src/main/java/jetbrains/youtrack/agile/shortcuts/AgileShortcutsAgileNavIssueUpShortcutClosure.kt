/*
 * Sets the key stroke's name to NavIssueUp, then binds it, with no operating system given, to the
 * value built by AgileShortcutsAgileNavIssueUpShortcutClosure1x1.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke

internal object AgileShortcutsAgileNavIssueUpShortcutClosure : Function1<LocalizedKeyStroke, kotlin.Unit> {
  override fun invoke(keyStroke: LocalizedKeyStroke) : kotlin.Unit {
    keyStroke.name = "NavIssueUp"
    keyStroke.bind { AgileShortcutsAgileNavIssueUpShortcutClosure1x1() }
  }
}
