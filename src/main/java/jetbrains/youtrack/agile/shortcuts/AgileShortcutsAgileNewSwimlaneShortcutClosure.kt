/*
 * Names a key stroke NewSwimlane and gives it two bindings: Command, Alt, Shift and N for
 * Macintosh users, and Control, Alt, Shift and Insert through a second bind.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.ALT
import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.KeyList
import jetbrains.charisma.shortcuts.SHIFT
import jetbrains.charisma.shortcuts.bind
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

internal object AgileShortcutsAgileNewSwimlaneShortcutClosure : Function1<LocalizedKeyStroke, kotlin.Unit> {
  override fun invoke(keyStroke: LocalizedKeyStroke) : kotlin.Unit {
    keyStroke.name = "NewSwimlane"
    keyStroke.bind(UserOS.MACINTOSH) { CMD + ALT + SHIFT + "N" }
    // This bind names no operating system, and it uses the Insert key in place of N.
    keyStroke.bind { CTRL + ALT + SHIFT + KeyList.INSERT }
  }
}
