// Stand-in for the YouTrack tracker: reports (calculators, the reports service, the mapping of report types to REST classes)
package jetbrains.youtrack.reports

import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.json.GapJson
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.oldRest.ReportDataBean
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import java.util.concurrent.ConcurrentHashMap
import javax.annotation.PostConstruct

/** Calculates the data of the reports of [suitableReportTypes]. */
interface ReportDataCalculator<T, R : XdReport<T>> {
    val suitableReportTypes: List<XdReportEntityType<*, *>>
    fun calculate(report: R, monitor: ReportCalculationMonitor): T
}

/** Progress (percent) of a report calculation. */
class ReportCalculationMonitor {
    var progress: Int = 0
}

/** Tells the host which reports are the agile plug-in's and renders their data for the old REST API. */
interface AgileReportsAware {
    fun isAgileReport(report: XdReport<*>): Boolean
    fun toJAXB(report: XdReport<*>, data: Any): ReportDataBean?
}

/** Pairs of report entity types and the REST classes that serve them; each plug-in declares one as a bean. */
class ReportMappingContainer(vararg val mapping: Pair<XdReportEntityType<*, *>, Class<out Report<*>>>)

val reportsService: ReportsService get() = ServiceLocator.getBean("reportsService") as ReportsService

val reportTypeMapping: ReportTypeMapping get() = ServiceLocator.getBean("reportTypeMapping") as ReportTypeMapping

/**
 * Calculates report data with the calculator of the report's type and keeps it until [reset] (called when a report's
 * settings, sprint or board change) or until an issue changes, which makes the data of all reports stale.
 */
class ReportsService : GlobalXdListener<XdIssue>() {
    @Autowired(required = false)
    private var calculators: List<ReportDataCalculator<*, *>> = emptyList()
    private class Calculated(val at: Long, val data: Any?)
    private val calculated = ConcurrentHashMap<EntityId, Calculated>()

    override fun addedSync(added: XdIssue) = calculated.clear()
    override fun updatedSync(old: XdIssue, current: XdIssue) = calculated.clear()
    override fun removedSync(removed: XdIssue) = calculated.clear()

    fun tryGetData(report: XdReport<*>): Any? {
        calculated[report.entityId]?.let { return it.data }
        @Suppress("UNCHECKED_CAST")
        val calculator = calculators.firstOrNull { c -> c.suitableReportTypes.any { it.entityType == report.entity.type } }
                as ReportDataCalculator<Any?, XdReport<Any?>>?
                ?: throw IllegalStateException("No calculator for reports of type ${report.entity.type}")
        @Suppress("UNCHECKED_CAST")
        return calculator.calculate(report as XdReport<Any?>, ReportCalculationMonitor()).also {
            calculated[report.entityId] = Calculated(System.currentTimeMillis(), it)
        }
    }

    fun reset(report: XdReport<*>) {
        calculated.remove(report.entityId)
    }

    fun lastCalculated(report: XdReport<*>): Long? = calculated[report.entityId]?.at

    @Autowired(required = false)
    private var agileReportsAware: List<AgileReportsAware> = emptyList()

    /** The report's data as the old REST API's bean, made by the plug-in the report is of. */
    fun getDataBean(report: XdReport<*>): ReportDataBean? =
            agileReportsAware.firstOrNull { it.isAgileReport(report) }?.toJAXB(report, tryGetData(report)!!)

    /** The issues of the report's projects (all projects if it names none) that match its query and [user] (its owner if null) may read. */
    fun issuesOf(report: XdReport<*>, user: XdUser?): XdQuery<XdIssue> {
        val reader = user ?: report.owner
        val projects = report.projects
        val ctx = Context()
        val found = parser.parse(projects.entityIterable, report.query.orEmpty(), ctx).getIssues(ctx, reader.entity)
        return found.asSequence().map { it.toXd<XdIssue>() }
                .filter { (projects.isEmpty || it.project in projects.asSequence()) && it.isAccessible(Operation.READ, reader) }
                .map { it.entity }.toList().asQuery(XdIssue)
    }
}

/** Wraps report entities in the REST classes the plug-ins' [ReportMappingContainer]s name for their types. */
class ReportTypeMapping {
    @Autowired(required = false)
    private var containers: List<ReportMappingContainer> = emptyList()

    fun wrap(entity: Entity): Report<*>? = containers.asSequence().flatMap { it.mapping.asSequence() }
            .firstOrNull { it.first.entityType == entity.type }
            ?.let { XodusDatabase.wrap(it.second, entity) }

    val reportTypes: List<XdReportEntityType<*, *>> get() = containers.flatMap { c -> c.mapping.map { it.first } }

    /** Request bodies may name the REST classes by `$type`. */
    @PostConstruct
    fun registerRestClasses() = containers.forEach { c -> c.mapping.forEach { GapJson.register(it.second) } }
}

/** The reports' part in deleting or merging a user: the user's reports go to the successor. */
class ReportsUserMergeHandler : jetbrains.charisma.plugins.UserMergeHandler {
    override fun userDeleted(deleted: Entity, successor: Entity) = move(deleted, successor)

    override fun userMerged(from: Entity, into: Entity) = move(from, into)

    override fun priority(): Int = 0

    private fun move(from: Entity, to: Entity) = reportTypeMapping.reportTypes.flatMap { it.all().asSequence().toList() }.distinct()
            .filter { it.owner.entity == from }.forEach { it.owner = to.toXd() }
}
