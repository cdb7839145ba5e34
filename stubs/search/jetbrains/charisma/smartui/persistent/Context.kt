// Stand-in for the YouTrack tracker's search and commands: the context of a search or of a command on some issues.
package jetbrains.charisma.smartui.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

open class Context @JvmOverloads constructor(private val selectedIssues: List<Entity> = emptyList()) : IContext {
    private val folders = ArrayList<Entity>()

    override val selectedProjects: Iterable<Entity> get() = selectedIssues.map { it.toXd<XdIssue>().project.entity }.distinct()

    override fun allSelectedProjects(predicate: (Entity) -> Boolean) = selectedProjects.all(predicate)

    override fun allSelectedIssues(predicate: (Entity) -> Boolean) = selectedIssues.all(predicate)

    override fun isEncloseByIssueFolder(folder: Entity) = folder in folders

    override fun pushEnclosingIssueFolder(folder: Entity) {
        folders.add(folder)
    }

    override fun popEnclosingIssueFolder(folder: Entity) {
        folders.removeAt(folders.lastIndexOf(folder))
    }
}
