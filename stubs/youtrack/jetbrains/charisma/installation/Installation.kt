// Stand-in for the YouTrack tracker: access to the server's localization settings.
package jetbrains.charisma.installation

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.LocalizationService

val localizationService: LocalizationService get() = ServiceLocator.getBean("localizationController") as LocalizationService
