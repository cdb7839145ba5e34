/*
 * Returns the plain KeyList.UP key, with no modifier, each time it is invoked.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.KeyKt
import jetbrains.charisma.shortcuts.KeyList

object AgileShortcutsAgileNavIssueUpShortcutClosure1x1 : () -> KeyKt {
  override operator fun invoke(): KeyKt {
    return KeyList.UP
  }
}
