// Stand-in for the YouTrack tracker: reports (the REST entities of reports and of their calculated data)
package jetbrains.youtrack.reports.impl.gap

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.toXd

/** A report over REST; readable by those its entity lets read it. */
abstract class Report<T : ReportData> : XdDatabaseEntity(), Secured {
    override val xdEntity: XdReport<*> get() = entity.toXd()

    var name: String? by string()
    var projects: Collection<Project> by directed_many(Project::class)

    abstract val data: T?

    override fun updateFrom(that: Entity) {
        apply(that, Report<*>::name)
        applyCollection(that, Report<*>::projects) { it.projects.map { project -> project.find() } }
    }

    override fun canAccess(): Boolean = xdEntity.canRead(loggedInUser.toXd())
}

/** The calculated data of a report, as its REST entity serves it (under a fixed [id]). */
abstract class ReportData : DelegateProvider<ReportData>()
