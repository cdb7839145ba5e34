// Stand-in for the YouTrack tracker's search and commands: the states the tracker supplies for its State field.
package jetbrains.charisma.customfields.predefined

import java.util.Locale

class IssueStateSuppliedField {
    enum class States(private val text: String) {
        OPEN("Open"), IN_PROGERESS("In Progress"), FIXED("Fixed"), VERIFIED("Verified");

        /** The state's name in [locale] (the stand-in's states have one language). */
        fun presentation(locale: Locale): String = text
    }
}
