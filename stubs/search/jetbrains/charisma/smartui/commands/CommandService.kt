// Stand-in for the YouTrack tracker's search and commands: parsing a command and applying it to issues.
package jetbrains.charisma.smartui.commands

import jetbrains.charisma.keyword.Keywords
import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.smartui.parser.filterCreator.WriteableFieldNode
import jetbrains.charisma.smartui.parser.search.Scanner
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.l10n.localizer

class CommandException(message: String, val forbidden: Boolean = false) : RuntimeException(message)

/**
 * Commands: `[add|remove] <field> [<value>]`, one after another, e.g. `Board Demo Sprint 1`, `remove Board Demo`,
 * `State In Progress`; field names and values are the longest runs of words that name one (or are written in braces).
 */
object CommandService {
    private class CommandList : ICommandList

    private class Predicate(private val field: IField, private val context: IContext) : ICommandParserPredicate {
        override fun getField() = field
        override fun getContext() = context
    }

    /** Parses [command] for [issues]; throws [CommandException] if it can't be applied to them. */
    fun parse(command: String, issues: List<Entity>): List<ICommandExecutor> {
        val context = Context(issues)
        val projects = context.selectedProjects.toList()
        val scanner = Scanner(command)
        val executors = ArrayList<ICommandExecutor>()
        while (!scanner.atEnd()) {
            val type = PredefinedCommandType.values().firstOrNull { scanner.word(it.getName(localizer.serverLocale)) }
            val (name, named) = scanner.value { name -> Keywords.findFields(name, AliasFlag.COMMAND, projects).filter { it.first.matchesCommandType(type) } }
            if (named.isEmpty()) throw CommandException("Unknown command '$name'")
            // a field of the plug-in says itself whether these issues' values of it may be changed
            val fields = named.filter { (_, node) -> (node as? WriteableFieldNode)?.isWriteAccessibleInProjects(context) != false }.map { it.first }
            if (fields.isEmpty()) throw CommandException("No permission to apply '$name' to the issues", forbidden = true)
            val beforeValue = scanner.pos
            val (_, candidates) = scanner.value { text ->
                fields.flatMap { field -> Keywords.findValues(field, text, context, IContext.Activity.COMMAND, projects).map { field to it } }
                    .filter { (field, value) -> executorFor(field, value, type, context) != null }
            }
            if (candidates.isEmpty()) scanner.pos = beforeValue
            val (field, value) = candidates.firstOrNull() ?: (fields[0] to null)
            executors.add(executorFor(field, value, type, context) ?: throw CommandException("Can't apply '$name' to the issues"))
        }
        return executors
    }

    /** The executor that sets (adds, removes) [value] of [field], or for no value adds to or removes from the field; null if there is none. */
    fun executorFor(field: IField, value: IFieldValue<*>?, type: PredefinedCommandType?, context: IContext): ICommandExecutor? {
        val factory: ICommandExecutorFactory? = when {
            value is ICommandExecutorFactory -> value.takeIf { it.canCreateExecutor(Predicate(field, context)) }
            value != null -> null
            type == PredefinedCommandType.remove -> field.getRemoveValueCommandExecutorFactory(context)
            else -> field.getAddValueCommandExecutorFactory(context)
        }
        return factory?.create(CommandList(), type, field, context) ?: (field as? HostField)?.createExecutor(value, type)
    }
}
