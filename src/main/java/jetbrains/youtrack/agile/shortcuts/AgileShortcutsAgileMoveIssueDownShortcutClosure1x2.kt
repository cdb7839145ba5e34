/*
 * Supplies Ctrl+Down, built the same way as the Cmd+Down closure.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.CTRL
import jetbrains.charisma.shortcuts.KeyKt
import jetbrains.charisma.shortcuts.KeyList

internal object AgileShortcutsAgileMoveIssueDownShortcutClosure1x2 : () -> KeyKt {
    override fun invoke(): KeyKt = CTRL + KeyList.DOWN
}
