/*
 * Abstract swimlane row of an agile sprint board: subclasses pick their issues through
 * filterIssues, and the row arranges them into per-column cells. Cells load lazily on first
 * access. A row that belongs to a board asks the board to load every row's cells and takes its own
 * list from there. A standalone row builds its cells from the sprint's columns, and this also
 * fills timeTrackingData. The collapsed flag is stored on the sprint, keyed by entityLocalId.
 * addRowIssuesToBoardIfRequired pulls unscheduled project issues into the sprint when the request
 * asks for them.
 */
package jetbrains.youtrack.agile.sprint.row

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.main.lazyLoadNullablePropertyDelegate
import jetbrains.charisma.persistent.IEntityContainer
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.getColumnFieldValue
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.persistence.isSwimlaneHidden
import jetbrains.youtrack.agile.persistence.setSwimlaneHidden
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.cell.OrderedBoardCell
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingDataAccessor
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlin.reflect.KProperty
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.moveIssue
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.filters.gapRequest
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct

abstract class BoardRow(internal var _sprint: XdSprint?,
                        internal val board: Board?,
                        internal val _matchesQuery: Boolean = true,
                        internal val tasksFilter: Iterable<Entity>? = null) : DelegateProvider<BoardRow>(), IEntityContainer<Entity> {

    abstract fun filterIssues(issues: XdQuery<out XdIssue>): XdQuery<XdIssue>
    abstract val name: String

    /**
     * Only the collapsed flag is taken from the incoming entity.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) = apply(that, BoardRow::collapsed)

    /**
     * Fails with NullPointerException when the row was built without a sprint.
     */
    @get:JsonIgnore
    val sprint: XdSprint
        get() = _sprint!!

    /**
     * Nothing is kept in the row itself; reads and writes go to the sprint's hidden-swimlane state
     * for this entityLocalId, so a set persists on the sprint.
     */
    open var collapsed: Boolean by delegate {
        object : PropertyDelegate<BoardRow, Boolean>() {
            override fun getValue(thisRef: BoardRow, property: KProperty<*>) = thisRef.sprint.isSwimlaneHidden(entityLocalId)
            override fun setValue(thisRef: BoardRow, property: KProperty<*>, value: Boolean) = thisRef.sprint.setSwimlaneHidden(entityLocalId, value)
        }
    }

    open val matchesQuery: Boolean by readOnlyDelegate { _matchesQuery }

    /**
     * Null means not loaded yet; it is filled either through addCell or by the standalone
     * calculation below.
     */
    private var _cells: MutableCollection<BoardCell>? = null

    // Rows of a board get their cells from the board; standalone rows calculate them from the sprint issues
    open val cells: Collection<BoardCell> by readOnlyDelegate {
        if (_cells == null) {
            if (board != null) {
                board.loadCells()
                // The board may have filled a different row object with the same id, so the list
                // is copied from that one.
                if (_cells == null) {
                    _cells = board.rows.first { it.id == this@BoardRow.id }._cells
                    if (_cells == null) {
                        throw IllegalStateException("Cells should be already initialized: sprint " + _sprint?.entityId)
                    }
                }
            } else {
                val agile = sprint.agile

                // This is set before issues are placed so that each placed issue is counted; it
                // stays null when the agile has no accessor.
                timeTrackingData = TimeTrackingDataAccessor.getAccessor(agile)?.defaultTimeTrackingData

                val cells = Board.getColumns(sprint).mapTo(ArrayList<BoardCell>()) { OrderedBoardCell(this, it) }
                // Maps each column field value name to its cell; a name listed under two columns
                // ends up in the later one. For example, with Done holding [Fixed, Verified],
                // "Fixed" maps to the Done cell.
                val idToCell = HashMap<String, BoardCell>()
                cells.forEach {
                    val column = it.column!!.agileColumn!!
                    column.fieldValues.forEach { value ->
                        idToCell[value.name!!] = it
                    }
                }
                // Issues outside tasksFilter, issues without a column value, and issues whose
                // value has no column are skipped and are not counted for time tracking.
                rowIssues.asSequence().forEach { issue ->
                    if (tasksFilter == null || issue.entity in tasksFilter) {
                        val columnFieldValue = agile.getColumnFieldValue(issue)
                        columnFieldValue?.let { value ->
                            val cell = idToCell[value.name]
                            cell?.let {
                                cell.addIssue(XodusDatabase.wrap(Issue::class.java, issue.entity))
                                timeTrackingData?.addIssue(issue)
                            }
                        }
                    }
                }
                // Marks every cell as loaded, including empty ones.
                cells.forEach {
                    it.boardCellIssues.issuesLoaded = true
                }
                _cells = cells
            }
        }
        _cells as Collection<BoardCell>
    }.resource(RowCellResourceFactory)

    open fun canAddIssue(): Boolean {
        return true
    }

    fun addCell(cell: BoardCell) {
        if (_cells == null) {
            _cells = ArrayList<BoardCell>()
        }
        _cells!!.add(cell)
    }

    open fun matchesProject(project: XdProject): Boolean {
        return sprint.agile.swimlaneSettingsLogic.canCreateTaskInProject(project)
    }

    fun hasIssues(): Boolean {
        return cells.any { it.issues.isNotEmpty() }
    }

    private val rowIssues: XdQuery<XdIssue>
        get() {
            return filterIssues(sprint.getReportedIssues())
        }

    /**
     * Reading cells triggers loading; on a board, issues are then loaded by the board as well.
     */
    private fun loadEstimateAndSpentTime() {
        cells
        when {
            board != null -> board.loadIssues()
        }
    }

    constructor(sprint: XdSprint? = null) : this(sprint, null)

    constructor(board: Board) : this(board.sprint?.xdEntity, board)

    /**
     * The first read runs loadEstimateAndSpentTime, which assigns this property as a side effect
     * of loading the cells.
     */
    var timeTrackingData: TimeTrackingData<*>? by lazyLoadNullablePropertyDelegate {
        loadEstimateAndSpentTime()
    }
}

/**
 * When the request has withIssues=true, adds to the sprint this row's issues from the agile's
 * projects that are in none of its sprints.
 */
fun addRowIssuesToBoardIfRequired(sprint: Sprint, row: BoardRow) {
    // A missing parameter or any value other than "true" leaves the sprint unchanged.
    val withIssues = gapRequest?.getParameter("withIssues")?.toBoolean() ?: false
    if (withIssues) {
        val agile = sprint.agile!!
        val issuesFromAgileProjects = agile.xdEntity.projects.flatMapDistinct(XdProject::issues)
        val issuesAssignedToAnySprint =
                agile.xdEntity.sprints
                        .flatMapDistinct("_issues", XdIssue)
        val issuesToAdd = row
                .filterIssues(issuesFromAgileProjects)
                .exclude(issuesAssignedToAnySprint)
        
        val columnSettings = agile.columnSettings
        // Returns without adding anything when no column field is configured or no columns are
        // defined.
        val field = columnSettings.field ?: return
        val operation = field.mpsClass.getWriteOperation(field.entity)
        val columns = if (columnSettings.columns.isEmpty())
            return
        else
            columnSettings.columns.flatMap { it.fieldValues.map { it.name } }.toSet()
        val vr = field.mpsClass.getValueRenderer(null, field.entity)
        val swimlaneSettings = agile.xdEntity.swimlaneSettingsLogic
        // Only issues the agile allows to change sprint are considered.
        for (issue in issuesToAdd
                .asIterable()
                .filter { agile.xdEntity.canChangeIssueSprint(it) }) {
            // Resolved issues, swimlane issues and issues the user cannot write keep their value
            // but are still added below.
            if (issue.resolved == null && !swimlaneSettings.isSwimlane(issue) && issue.isAccessible(operation)) {
                val value =
                        vr.getPresentation(field.mpsClass.getValue(issue.entity, field.entity), DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
                // issues whose value has no column go to the first unresolved column of their project
                if (!columns.contains(value)) {
                    // Throws NoSuchElementException when the issue's project has no unresolved
                    // column.
                    val column = columnSettings.columns.first { it.matchesProject(issue.project) && !it.isResolved }
                    // A LogicException from the move is ignored, and the issue is still added to
                    // the sprint.
                    try {
                        sprint.xdEntity.moveIssue(issue, row.entityLocalId, column.xdEntity)
                    } catch (ignored: LogicException) {
                        
                    }
                }
            }
            // This runs for every considered issue, whether or not it was moved.
            sprint.issues.add(XodusDatabase.wrap(Issue::class.java, issue.entity))
        }
    }
}
