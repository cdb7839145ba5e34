/*
 * Names a key stroke SelectTask and binds it to the Space key alone, with no modifier keys and no
 * operating system argument.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.KeyList
import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke

internal object AgileShortcutsAgileSelectTaskShortcutClosure : Function1<LocalizedKeyStroke, kotlin.Unit> {
  override fun invoke(keyStroke: LocalizedKeyStroke) : kotlin.Unit {
    keyStroke.name = "SelectTask"
    keyStroke.bind { KeyList.SPACE }
  }
}
