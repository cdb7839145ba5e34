// Stand-in for the YouTrack tracker's search and commands: command executors and their factories.
@file:Suppress("INAPPLICABLE_JVM_NAME")

package jetbrains.youtrack.api.commands

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import java.util.Locale

enum class PredefinedCommandType {
    add, remove;

    /** The command word in [locale] (the stand-in's commands have one language). */
    fun getName(locale: Locale): String = name
}

/** The commands parsed from one command string. */
interface ICommandList

/**
 * One parsed command, applied to each issue. Implementations override either the properties or the
 * `getX()` functions (both styles occur), so each pair has its own JVM names and defaults to the other;
 * callers use the properties.
 */
interface ICommandExecutor {
    fun execute(issue: Entity)

    @get:JvmName("presentationProperty")
    val presentation: String get() = getPresentation()
    @JvmName("presentationFunction")
    fun getPresentation(): String = throw UnsupportedOperationException()

    @get:JvmName("debugDescriptionProperty")
    val debugDescription: String get() = getDebugDescription()
    @JvmName("debugDescriptionFunction")
    fun getDebugDescription(): String = presentation

    @get:JvmName("fieldProperty")
    val field: IField? get() = getField()
    @JvmName("fieldFunction")
    fun getField(): IField? = null

    /** Whether the command takes the rest of the command string. */
    @get:JvmName("isTailCommandProperty")
    val isTailCommand: Boolean get() = isTailCommand()
    @JvmName("isTailCommandFunction")
    fun isTailCommand(): Boolean = false
}

/** Makes the executor of a command: a field value that can be set by a command, or a preset one. */
interface ICommandExecutorFactory {
    fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean
    fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor?
}
