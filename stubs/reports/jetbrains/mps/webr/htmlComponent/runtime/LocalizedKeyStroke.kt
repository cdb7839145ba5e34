// Stand-in for the YouTrack tracker: shortcuts (a named key stroke with its key bindings per OS)
package jetbrains.mps.webr.htmlComponent.runtime

import jetbrains.charisma.shortcuts.KeyKt
import jetbrains.mps.webr.runtime.util.UserOS

class LocalizedKeyStroke(val descriptionKey: String) {
    var name: String = ""
    /** The keys per OS; the null key holds the binding for every other OS. */
    val bindings = LinkedHashMap<UserOS?, KeyKt>()
}
