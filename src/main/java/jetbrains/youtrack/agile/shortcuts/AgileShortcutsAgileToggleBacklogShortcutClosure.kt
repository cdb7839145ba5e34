/*
 * Names a key stroke ToggleBacklog and binds it to Control, Shift and Backspace pressed together,
 * with no operating system argument.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.KeyList
import jetbrains.charisma.shortcuts.SHIFT
import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke

internal object AgileShortcutsAgileToggleBacklogShortcutClosure : Function1<LocalizedKeyStroke, kotlin.Unit> {
  override fun invoke(keyStroke: LocalizedKeyStroke) : kotlin.Unit {
    keyStroke.name = "ToggleBacklog"
    // The plus operator chains both modifiers and the key into one binding.
    keyStroke.bind { CTRL + SHIFT + KeyList.BACKSPACE }
  }
}
