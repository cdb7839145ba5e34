/*
 * Wraps a sprint as a parser field value that can be suggested and can produce a command executor.
 * The companion looks up an existing keyword value by the sprint's name. `canCreateExecutor`
 * checks several conditions before an executor is offered: the predicate's field must be a
 * `BoardSprintField`, its board must be readable with sprints enabled and a valid status, and the
 * sprint must belong to that board and not be archived. It also hands the context a test of
 * membership in the board's projects. `create` then returns a `SprintCommandExecutor` for the
 * wrapped sprint.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.query.asSequence

open class SprintFieldValue(sprint : XdSprint, matchingStart : Int) : BaseFieldValue<XdSprint>(sprint, sprint.name, localizer.localizedMsgInServerLocale("SprintFieldValue.Sprints"), matchingStart), ICommandExecutorFactory {
  /**
   * Copied from the sprint in `init`, so later archiving does not change what `shouldSuggest`
   * returns for this instance.
   */
  private val archived : Boolean

  companion object {
    /**
     * Looks up by the sprint's name under the `SPRINT` key and may return null.
     */
    fun findKeyWord(value : XdSprint) : IFieldValue<*>? {
      return FieldValueUtil.findKeyWord(prefixTrees, SprintFieldValue::class.java, value.name, SprintPrefixTreeCreator.SPRINT, value)
    }
  }

  override fun getAloneField() : IField? {
    return sprintFieldType.aloneField
  }

  override fun shouldSuggest(): Boolean {
    return super.shouldSuggest() && !(this.archived)
  }

  override fun canCreateExecutor(predicate : ICommandParserPredicate) : Boolean {
    // A field of any other type, or a null field, makes the method return false.
    var boardSprintField : BoardSprintField? = predicate.getField() as? BoardSprintField
    if (boardSprintField != null) {
      var agile : XdAgile = boardSprintField.agile
      if (agile.isAccessible(Operation.READ) && !(agile.disableSprints) && agile.status.isValid) {
        // Scans the board's sprints for one equal to the wrapped value. A sprint from another
        // board gives null and so false.
        val sprint = agile.sprints.asSequence().firstOrNull { it == fieldValue }
        if (sprint != null) {
          val projects = agile.projects.entityIterable
          // Archived status is read fresh from the sprint here, unlike the cached flag used for
          // suggestions.
          return !(sprint.archived) && predicate.getContext().allSelectedProjects({ projects.contains(it) })
        }
      }
    }
    return false
  }

  override fun create(commandList : ICommandList, commandType : PredefinedCommandType?, field : IField?, ctx : IContext) : ICommandExecutor? {
    // The command list, field and context are not used; only the wrapped sprint and the command
    // type reach the executor.
    return SprintCommandExecutor(fieldValue, commandType)
  }

  init {
    this.archived = sprint.archived
  }
}
