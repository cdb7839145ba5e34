/*
 * Builds localized board labels for queries, defaulting to the server locale.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale
import jetbrains.youtrack.api.l10n.localizer

fun getBoardPresentation(name: String, locale: Locale = localizer.serverLocale): String {
    // For a board named Alpha, this gives the prefix, a space, then Alpha.
    return getBoardPrefix(locale) + " " + name
}

fun getBoardPrefix(locale: Locale = localizer.serverLocale): String {
    return localizer.getMsgInLocale("BoardSprintField.Board", locale)
}
