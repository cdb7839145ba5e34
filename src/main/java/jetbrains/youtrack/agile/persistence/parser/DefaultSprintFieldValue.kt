/*
 * Offers a "Default sprint" value for board sprint fields, with a localized label and no backing
 * entity, and also acts as a command executor factory for it. When the parsed field is a
 * BoardSprintField, it checks that the board is readable, has a valid status and has a default
 * sprint. Only then does it create a DefaultSprintCommandExecutor bound to that board and the
 * command type.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation

class DefaultSprintFieldValue(valueName: String, shouldSuggest: Boolean) :
        BaseFieldValue<XdAgile>(null, valueName, localizer.localizedMsgInServerLocale("DefaultSprintFieldValue.Default_sprint"), 0, shouldSuggest), ICommandExecutorFactory {

    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        (predicate.field as? BoardSprintField)?.let {
            val agile = it.agile
            // All three conditions must hold; a readable board with no default sprint still gives
            // false.
            return agile.isAccessible(Operation.READ) && agile.status.isValid && agile.defaultSprint != null
        }
        return false
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?,
                        ctx: IContext): ICommandExecutor? {

        // The cast relies on canCreateExecutor having accepted this field first; a null or
        // non-board field here throws.
        return DefaultSprintCommandExecutor((field as BoardSprintField).agile, commandType)
    }

    override fun matchesContext(context: IContext?): Boolean {
        // Returns false for every context, including null.
        return false
    }
}
