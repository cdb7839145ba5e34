// Stand-in for the YouTrack tracker: localization API (the "localizer" bean over the plug-in's message file, message delegates, translators).
package jetbrains.youtrack.api.l10n

import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import java.util.Locale
import kotlin.properties.ReadOnlyProperty

/** The tracker's localizer: the MPS one (texts from the plug-in's messages.properties) plus the server locale (set by the administration's locale switch). */
open class YouTrackLocalizer : Localizer() {
    var serverLocale: Locale = LocaleUtil.DEFAULT_LOCALE

    fun localizedMsgInServerLocale(key: String, vararg args: Any?): String = getMsgInLocale(key, serverLocale, *args)
}

val localizer: YouTrackLocalizer get() = ServiceLocator.getBean("localizer") as YouTrackLocalizer

@JvmName("localizerBean")
fun getLocalizer(): YouTrackLocalizer = localizer

/** An object holding message texts as `val x by localizeN("key")`. */
interface LocalizationMessagesContainer

fun localize0(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, () -> String> { _, _ -> { localizer.localizedMsg(key) } }

fun localize1(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, (Any?) -> String> { _, _ -> { a -> localizer.localizedMsg(key, a) } }

fun localize2(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, (Any?, Any?) -> String> { _, _ -> { a, b -> localizer.localizedMsg(key, a, b) } }

fun localize4(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, (Any?, Any?, Any?, Any?) -> String> { _, _ ->
    { a, b, c, d -> localizer.localizedMsg(key, a, b, c, d) }
}

/** Called when the server's locale changes, in order of [ordinal]. */
interface ITranslator {
    fun toLocale(fromLocale: Locale, tolocale: Locale)
    val ordinal: Int
}

abstract class BaseTranslator {
    fun getInLocale(key: String, locale: Locale): String = localizer.getMsgInLocale(key, locale)
}

/** The server's locale settings (bean "localizationController"). */
open class LocalizationService {
    var translationStatus: String? = null

    fun isDefaultLocale(locale: Locale = localizer.serverLocale) = locale == LocaleUtil.DEFAULT_LOCALE
}
