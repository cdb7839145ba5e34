/*
 * Builds the per-locale "current sprint" value for the sprint prefix tree; createValue looks up
 * the message for key in the requested locale and uses it as both name and description.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale

import jetbrains.charisma.keyword.LocalizedValueInstaller
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.localizer

class CurrentSprintFieldValueInstaller : LocalizedValueInstaller<XdSprint, CurrentSprintFieldValue>(SprintPrefixTreeCreator.SPRINT) {
    override fun createValue(locale: Locale, shouldSuggest: Boolean): CurrentSprintFieldValue {
        val option = localizer.getMsgInLocale(key, locale)
        return CurrentSprintFieldValue(option, option, shouldSuggest)
    }

    override val key: String
        get() = "sprint.name.current"
}
