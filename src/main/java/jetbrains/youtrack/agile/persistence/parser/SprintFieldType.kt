/*
 * A Spring service that keeps the SPRINT prefix tree filled with three kinds of keys: sprint
 * names, default sprint values and current sprint values. After construction, `listen` subscribes
 * the sprint installer to sprint changes. `install` loads all sprints and both value sets.
 * `hideSprint` and `showSprint` remove or add one sprint's key. On a locale change only the
 * default and current values are reinstalled, and sprint keys stay untouched.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.gaprest.db.util.asIterable

import org.springframework.stereotype.Service

@Service("sprintFieldType")
open class SprintFieldType() : PrefixTreeInstaller<Any?, Any?>(SprintPrefixTreeCreator.SPRINT), IPrefixTreeInstaller, ITranslator {
  @PostConstruct
  fun listen()  {
    sprintValueInstaller.listen()
  }

  fun hideSprint(sprint: XdSprint) {
    sprintValueInstaller.removeSprint(sprint)
  }

  fun showSprint(sprint: XdSprint) {
    sprintValueInstaller.addSprint(sprint)
  }

  override val ordinal: Int
    get() = 100

  /**
   * This one installer is shared by `listen`, `hideSprint`, `showSprint` and `install`, so they
   * all update the same set of sprint keys.
   */
  private val sprintValueInstaller = SprintsInstaller()
  private val defaultSprintValueInstaller = DefaultSprintFieldValueInstaller()
  private val currentSprintValueInstaller = CurrentSprintFieldValueInstaller()
  val aloneField = SprintAloneField("Sprint")

  override fun install() {
    sprintValueInstaller.install(XdSprint.all().asIterable())
    defaultSprintValueInstaller.install()
    currentSprintValueInstaller.install()
  }

  override fun toLocale(fromLocale: Locale, tolocale: Locale) {
    // Each installer drops its keys for the old locale before adding those for the new one, so
    // both languages never stay installed together.
    currentSprintValueInstaller.uninstall(fromLocale)
    currentSprintValueInstaller.install(tolocale)
    defaultSprintValueInstaller.uninstall(fromLocale)
    defaultSprintValueInstaller.install(tolocale)
  }
}
