// Stand-in for the YouTrack tracker: shortcuts (keys, modifiers, key strokes and the host's list of them)
package jetbrains.charisma.shortcuts

import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.util.UserOS

/** A key combination: modifiers and, once completed, a key. */
class KeyKt(val modifiers: List<String>, val key: String?) {
    operator fun plus(other: KeyKt) = KeyKt(modifiers + other.modifiers, other.key ?: key)
    operator fun plus(key: String) = KeyKt(modifiers, key)
    override fun toString() = (modifiers + listOfNotNull(key)).joinToString("+")
}

private fun modifier(name: String) = KeyKt(listOf(name), null)

val SHIFT = modifier("Shift")
val CTRL = modifier("Ctrl")
val ALT = modifier("Alt")
val CMD = modifier("Cmd")

object KeyList {
    private fun key(name: String) = KeyKt(emptyList(), name)
    val ENTER = key("Enter")
    val TAB = key("Tab")
    val ESC = key("Esc")
    val SPACE = key("Space")
    val INSERT = key("Insert")
    val BACKSPACE = key("Backspace")
    val UP = key("Up")
    val DOWN = key("Down")
    val LEFT = key("Left")
    val RIGHT = key("Right")
    val HOME = key("Home")
    val END = key("End")
}

/** The host's list of key strokes, by description key. */
val keyStrokes = LinkedHashMap<String, LocalizedKeyStroke>()

fun newKeyStroke(descriptionKey: String, init: LocalizedKeyStroke.() -> Unit): LocalizedKeyStroke =
    LocalizedKeyStroke(descriptionKey).apply(init).also { synchronized(keyStrokes) { keyStrokes[descriptionKey] = it } }

fun LocalizedKeyStroke.bind(key: String) = bind { KeyKt(emptyList(), key) }

fun LocalizedKeyStroke.bind(os: UserOS? = null, keys: () -> KeyKt) {
    bindings[os] = keys()
}
