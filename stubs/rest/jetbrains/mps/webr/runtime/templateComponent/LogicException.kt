// Stand-in for the YouTrack tracker's REST framework: an error of the application's rules, shown to the user.
package jetbrains.mps.webr.runtime.templateComponent

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.youtrack.api.l10n.localizer

open class LogicException(message: String?) : RuntimeException(message)

class LocalizedLogicException(message: LocalizationObject) : LogicException(localizer.localizedMsg(message.key, *message.args))
