/*
 * Offers a localized "current sprint" option for a board sprint field and builds command executors
 * for it. canCreateExecutor accepts a predicate only when its field is a BoardSprintField whose
 * board is readable, has sprints enabled, has a valid status and has a current sprint. create then
 * wraps that sprint in a CurrentSprintCommandExecutor.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation

class CurrentSprintFieldValue(optionName: String, optionDescription: String, shouldSuggest: Boolean) :
        BaseFieldValue<XdAgile>(null, optionName, optionDescription, 0, shouldSuggest), ICommandExecutorFactory {

    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        (predicate.field as? BoardSprintField)?.let {
            val agile = it.agile
            return agile.isAccessible(Operation.READ) && !agile.disableSprints && agile.status.isValid && agile.sprintLogic.currentSprint != null
        }
        return false
    }

    override fun create(
            commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        // Returns null if the board has no current sprint at the moment of the call.
        return (field as BoardSprintField).agile.sprintLogic.currentSprint?.let {
            CurrentSprintCommandExecutor(it, commandType)
        }
    }
}
