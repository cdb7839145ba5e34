/*
 * Executes sprint commands against a board's current sprint, reusing SprintCommandExecutor's
 * behaviour and exposing it as an ICommandExecutor.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType

class CurrentSprintCommandExecutor(sprint: XdSprint, commandType: PredefinedCommandType?)
    : SprintCommandExecutor(sprint, commandType), ICommandExecutor
