/*
 * Supplies Cmd+Down as a no-argument function object that returns a KeyKt.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.CMD
import jetbrains.charisma.shortcuts.KeyKt
import jetbrains.charisma.shortcuts.KeyList

internal object AgileShortcutsAgileMoveIssueDownShortcutClosure1x1 : () -> KeyKt {
    override fun invoke(): KeyKt = CMD + KeyList.DOWN
}
