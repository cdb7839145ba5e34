// Stand-in for the YouTrack tracker's REST framework: projects and issues as gap entities, usages of projects, ordered issue lists.
package jetbrains.charisma.persistent

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

open class Project : XdDatabaseEntity(), Secured {
    override val xdEntity: XdProject get() = entity.toXd()

    var name by string()
    var shortName by string()
    var archived by boolean()

    override fun canAccess() = xdEntity.isAccessible(Operation.READ)
}

open class Issue : XdDatabaseEntity(), Secured, IEntityContainer<Entity> {
    override val xdEntity: XdIssue get() = entity.toXd()

    override val entityLocalId: Long get() = entity.id.localId

    override val wrappedEntity: Entity? get() = entity

    val idReadable: String by readOnlyDelegate { xdEntity.idReadable }
    var summary by string()
    var description by string()
    var project: Project? by directed(Project::class)

    override fun canAccess() = xdEntity.isAccessible(Operation.READ)

    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, Issue::summary)
        apply(that, Issue::description)
        applyLink(that, Issue::project)
    }
}

val Entity.asIssue: Issue get() = XodusDatabase.wrap(Issue::class.java, this)

/** Keeps the reported issues (not drafts) of a collection property. */
fun <P> reportedIssuesChildFilter(): (P, Any?) -> Boolean = { _, value -> value !is Issue || value.xdEntity.isReported }

/** Issues in a given order, as the user may see them. */
interface OrderedIssuesProvider<T> {
    fun getIssues(user: Entity, context: Context, secured: Boolean): Iterable<T?>
}

/** Something that uses a project (shown before the project is changed or deleted). */
open class ProjectUsage(open val project: Project? = null) : jetbrains.gap.resource.Entity() {
    open fun canAccess(): Boolean = project?.canAccess() ?: true
}

interface ProjectUsagesAnalyzer {
    fun getUsages(project: Project): Collection<ProjectUsage>
}
