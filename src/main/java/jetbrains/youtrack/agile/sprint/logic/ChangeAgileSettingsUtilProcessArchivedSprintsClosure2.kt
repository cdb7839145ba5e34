/*
 * Lazily builds a text that names a sprint as unarchived for an agile.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint

internal class ChangeAgileSettingsUtilProcessArchivedSprintsClosure2(private val sprint: XdSprint, private val agile: XdAgile) : Function0<String> {
    /**
     * The names are read when this is invoked, not when the object is constructed.
     */
    override fun invoke(): String = "Sprint ${sprint.name} unarchived for agile ${agile.name}"
}
