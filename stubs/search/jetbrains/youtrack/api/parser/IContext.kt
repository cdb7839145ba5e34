// Stand-in for the YouTrack tracker's search and commands: the context a query is parsed, evaluated or a command applied in.
package jetbrains.youtrack.api.parser

import jetbrains.exodus.entitystore.Entity

interface IContext {
    enum class Activity { SEARCH, COMMAND }

    /** The projects a command applies in (those of its issues). */
    val selectedProjects: Iterable<Entity>

    fun allSelectedProjects(predicate: (Entity) -> Boolean): Boolean
    fun allSelectedIssues(predicate: (Entity) -> Boolean): Boolean

    /** Issue folders (boards, saved searches) being evaluated higher up the stack, to stop endless recursion. */
    fun isEncloseByIssueFolder(folder: Entity): Boolean
    fun pushEnclosingIssueFolder(folder: Entity)
    fun popEnclosingIssueFolder(folder: Entity)
}
