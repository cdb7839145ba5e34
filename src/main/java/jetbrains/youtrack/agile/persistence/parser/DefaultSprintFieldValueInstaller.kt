/*
 * Builds the per-locale "default sprint" value for the sprint prefix tree, naming it through the
 * base class's getValueName for the requested locale; key identifies the localized name.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale

import jetbrains.charisma.keyword.LocalizedValueInstaller
import jetbrains.youtrack.agile.persistence.XdSprint

class DefaultSprintFieldValueInstaller : LocalizedValueInstaller<XdSprint, DefaultSprintFieldValue>(SprintPrefixTreeCreator.SPRINT) {
    override fun createValue(locale: Locale, shouldSuggest: Boolean): DefaultSprintFieldValue {
        return DefaultSprintFieldValue(getValueName(locale), shouldSuggest)
    }

    override val key: String
        get() = "sprint.name.default"
}
