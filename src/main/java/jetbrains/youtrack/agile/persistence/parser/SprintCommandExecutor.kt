/*
 * Adds issues to a sprint, or removes them from it, as the result of a parsed command, and gives a
 * display label for that command. The command type is stored once at construction. `execute` uses
 * it to choose between remove and add for each issue. `presentation` turns it into an action word
 * for a localized, HTML-escaped label. `field` is fixed at null and `isTailCommand` at false.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.apache.commons.lang3.StringEscapeUtils.escapeHtml4

open class SprintCommandExecutor(private val sprint : XdSprint, command : PredefinedCommandType?) : ICommandExecutor {
  override fun execute(issue: Entity) {
    // This is an identity check against the enum constant. Any other type, including a null
    // command, falls through to add.
    if (command === PredefinedCommandType.remove) {
      this@SprintCommandExecutor.sprint.removeIssue(issue.toXd<XdIssue>())
    } else {
      this@SprintCommandExecutor.sprint.addIssue(issue.toXd<XdIssue>())
    }
  }

  override val presentation: String
    get() {
      val action : String
      // A null command uses the localized "Set" message as the action. Otherwise the enum
      // constant's name is used, e.g. "remove".
      action = command?.name ?: localizer.localizedMsgInServerLocale("SprintCommandExecutor.Set")
      // When the board has sprints disabled, the label names the board instead of the sprint.
      // Names are HTML-escaped before being put in the bold span, so markup in a name shows as
      // text.
      return if (sprint.agile.disableSprints)
        localizer.localizedMsgInServerLocale("SprintCommandExecutor.{0}_board_{1}", action, "<span class=\"bold\">\"" + escapeHtml4(sprint.agile.name) + "\"</span>") 
      else
        localizer.localizedMsgInServerLocale("SprintCommandExecutor.{0}_sprint_{1}", action, "<span class=\"bold\">\"" + escapeHtml4(sprint.name) + "\"</span>")
    }

  override val debugDescription: String
    get() = sprint.name ?: ""

  override val field: IField? = null
  override val isTailCommand: Boolean = false

  private val command : PredefinedCommandType?

  init {
    this.command = command

  }
}
