/*
 * Executes sprint commands against a board's default sprint; construction throws
 * NullPointerException when the board has none.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.commands.PredefinedCommandType

class DefaultSprintCommandExecutor(agile: XdAgile, commandType: PredefinedCommandType?)
    : SprintCommandExecutor(agile.defaultSprint!!, commandType)
