/*
 * Builds the agile board view of one sprint. It holds columns, swimlanes with a virtual orphan
 * row, and a cell at each row and column crossing, then places the sprint's issues, filtered by
 * the request query, into those cells. loadCells must run before loadIssues, because addIssue
 * looks up an existing cell and fails if none is there. Reading notOnBoardCount runs loadIssues
 * the first time. updateFrom merges the swimlanes and swimlane order from another Board.
 */
package jetbrains.youtrack.agile.sprint

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.security.asEntityIterable
import jetbrains.charisma.persistence.user.DraftsProvider
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.cachingReadOnlyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.persistence.getReportedIssuesSorted
import jetbrains.youtrack.agile.persistence.shouldSkipAsCardSubtask
import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.sprint.cell.OrderedBoardCell
import jetbrains.youtrack.agile.sprint.cell.UnorderedBoardCell
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanesResourceFactory
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingDataAccessor
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.db.util.create
import jetbrains.youtrack.gaprest.filters.getGapRequest
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.intersect
import javax.ws.rs.BadRequestException
import jetbrains.youtrack.gaprest.filters.gapRequest

/**
 * When no query is passed, the default comes from the issuesQuery parameter of the current
 * request.
 */
open class Board(open val sprint: Sprint? = null,
                 open val query: String? = query()) : DelegateProvider<Board>() {

    companion object {
        val QUERY_PARAM_NAME = "issuesQuery"
        /**
         * Caps how many issues loadIssues handles; issues skipped as card subtasks or not placed
         * on the board do not count toward it.
         */
        val MAX_ISSUES_PROCESSED = 10000

        fun getColumns(sprint: XdSprint): Iterable<BoardColumn> {
            return sprint.agile.sortedColumns.asIterable().map { BoardColumn(XodusDatabase.wrap(AgileColumn::class.java, it.entity), null) }
        }
    }

    /**
     * Uses the sprint's id, so it throws when the board has no sprint.
     */
    override val id: String
        get() = sprint!!.id

    open val columns: Iterable<BoardColumn> by cachingReadOnlyDelegate { BoardColumnsClosure2(this).invoke() }
            .resource(BoardColumnsResourceFactory)


    // virtual orphans swimlane
    open val orphanRow: OrphanRow by cachingReadOnlyDelegate { OrphanRow(this) }.resource(SingleValueResourceFactory())

    var swimlanes: MutableCollection<BoardRow> by delegate(BoardSwimlanesClosure2(this))
            .resource(BoardSwimlanesResourceFactory)

    /**
     * Pages through the swimlanes that pass the closure filter; for example, with
     * $skipSwimlanes=10 and $topSwimlanes=10 it yields filtered swimlanes 11 to 20. Without these
     * parameters it skips 0 and takes defaultTopSwimlanes. A non-numeric value makes toInt throw.
     */
    open val trimmedSwimlanes: Iterable<BoardRow> by readOnlyDelegate {
        val drop = getGapRequest()?.getParameter("\$skipSwimlanes")?.toInt() ?: 0
        val take = getGapRequest()?.getParameter("\$topSwimlanes")?.toInt() ?: defaultTopSwimlanes

        swimlanes.asSequence()
                .filter(BoardTrimmedSwimlanesClosure2x1)
                .drop(drop)
                .take(take)
                .asIterable()
    }

    /**
     * A new collection on every read, with the orphan row always last.
     */
    internal val rows: Collection<BoardRow>
        get() = swimlanes + orphanRow

    open val swimlaneOrder: EntitySortOrder<out BoardRow> by editableDelegate {
        sprint!!.xdEntity.agile.swimlaneSettingsLogic.getSwimlaneOrder(this)
    }.resource(SingleValueResourceFactory())

    /**
     * Evaluated once; the LinkedHashSet keeps the query's order and drops duplicates.
     */
    val filteredIssues: LinkedHashSet<XdIssue> by lazy(LazyThreadSafetyMode.NONE) {
        val result = LinkedHashSet<XdIssue>()
        result.addAll(filteredByQuery.asIterable())
        result
    }

    @get:JsonIgnore
    private val queryResult by lazy(LazyThreadSafetyMode.NONE) { sprint!!.xdEntity.getReportedIssuesSorted(query) }

    @get:JsonIgnore
    private val filteredByQuery: XdQuery<XdIssue>
        get() = queryResult.first

    /**
     * When true, loadCells creates unordered cells instead of ordered ones.
     */
    val sortByQuery: Boolean
        get() = queryResult.second.isNotEmpty()

    /**
     * Set by loadIssues when it stops at MAX_ISSUES_PROCESSED.
     */
    var tooManyIssues = false

    /**
     * Adds each row's data into the accessor's default data and is null when the agile has no
     * accessor. It needs every row's timeTrackingData to be set, which loadIssues does; otherwise
     * the !! throws.
     */
    val timeTrackingData: TimeTrackingData<*>? by readOnlyDelegate {
        TimeTrackingDataAccessor.getAccessor(sprint!!.xdEntity.agile)?.let { accessor ->
            rows.fold(accessor.defaultTimeTrackingData) { total, row ->
                total.add(row.timeTrackingData!!)
                total
            }
        }
    }

    /**
     * Intersects the logged-in user's drafts that are accepted as swimlanes with the sprint's
     * issues and returns the first one the user can access.
     */
    open val draftSwimlane: Issue? by readOnlyDelegate {
        val agile = sprint!!.agile!!

        val drafts = agile.xdEntity.swimlaneSettingsLogic.filterSwimlanes(DraftsProvider(loggedInUser).orderedDrafts.asQuery(XdIssue), true)

        val issues = drafts.intersect(agile.xdEntity.sprintLogic.getIssues(sprint!!.xdEntity)).asIterable()

        BoardDraftSwimlaneSpecialInlinedMapLazyClosure2x1(issues)
                .firstOrNull {
                    it.canAccess()
                }
    }.resource(BoardDraftSwimlaneResourceFactory)

    /**
     * -1 means loadIssues has not yet run.
     */
    private var _notOnBoardCount = -1
    open val notOnBoardCount: Int
        get() {
            if (_notOnBoardCount == -1) {
                loadIssues()
            }
            return _notOnBoardCount
        }

    /**
     * Creates one cell for each row and column and registers it on both; for example, 3 swimlanes
     * plus the orphan row and 4 columns give 16 cells.
     */
    fun loadCells() {
        for (row in rows) {
            for (column in columns) {
                val cell = if (sortByQuery) UnorderedBoardCell(row, column) else OrderedBoardCell(row, column)
                row.addCell(cell)
                column.addCell(cell)
            }
        }
    }

    fun loadIssues() {
        val sprint = sprint!!
        val agile = sprint.agile!!

        // Keys are lowercased value names, so matching ignores case; when two columns share a
        // value name, the later column wins.
        val columnIds = HashMap<String, BoardColumn>()
        for (column in columns) {
            for (value in column.agileColumn!!.fieldValues) {
                columnIds[value.name!!.toLowerCase()] = column
            }
        }

        // If several rows share an entityLocalId, the last one wins.
        val swimlaneIds = rows.associateBy { it.entityLocalId }
        var i = 0
        val agileXd = agile.xdEntity
        val swimlaneSettingsLogic = agileXd.swimlaneSettingsLogic
        val sprintLogic = agileXd.sprintLogic
        val sprintXd = sprint.xdEntity

        // Resets the totals before issues are added; they stay null when there is no accessor.
        val timeTrackingAccessor = TimeTrackingDataAccessor.getAccessor(agileXd)
        for (row in rows) {
            row.timeTrackingData = timeTrackingAccessor?.defaultTimeTrackingData
        }
        for (column in columns) {
            column.timeTrackingData = timeTrackingAccessor?.defaultTimeTrackingData
        }
        val columnField = agile.columnSettings.field
        // Issues cannot be placed in columns without a column field, so the request is rejected.
        if (columnField == null) {
            throw BadRequestException(Localization.noColumnField())
        }
        val columnFieldType: CustomFieldType<*, *> = columnField.mpsClass.getType(columnField.entity)
        // Reset here so that each run counts again from zero.
        _notOnBoardCount = 0
        val issues = swimlaneSettingsLogic.filterSwimlanes(filteredByQuery, false)
        // filter used to skip cards-subtasks
        val entityIterable = issues.entityIterable.asEntityIterable
        // Picks the filter given to shouldSkipAsCardSubtask: nop, which returns false for every
        // issue, when the iterable is the empty one; a closure over the materialized set for other
        // EntityIterableBase values; and a closure over the sprint logic otherwise.
        val sprintIssueFilter = when (entityIterable) {
            is EntityIterableBase -> when {
                entityIterable === EntityIterableBase.EMPTY -> nop
                else -> BoardLoadIssuesFilterClosure1x1(entityIterable.toSet(DnqUtils.getCurrentPersistentSession()))
            }
            else -> BoardLoadIssuesFilterClosure2(sprintLogic, sprintXd)
        }
        for (issue in issues.asIterable()) {
            // Null when the issue has no column value; this is counted below as not on board.
            val columnValue = columnFieldType.getSingleValue(columnField, issue)
            if (sprintXd.shouldSkipAsCardSubtask(issue, sprintIssueFilter, swimlaneSettingsLogic)) {
                continue
            }
            if (columnValue == null) {
                onIssueNotOnBoard(issue)
                continue
            }
            // Lowercased to match the keys of columnIds.
            val columnId = (PrimitiveAssociationSemantics.get(columnValue, "name", null) as String).toLowerCase()
            val column = columnIds[columnId]
            if (column == null) {
                onIssueNotOnBoard(issue)
                continue
            }

            // An issue whose swimlane id matches no row is neither added nor counted as not on
            // board.
            val swimlaneId = swimlaneSettingsLogic.getSwimlaneId(issue, sprintXd)
            val swimlane = swimlaneIds[swimlaneId]

            val swimlaneSettings = agile.swimlaneSettings
            // With swimlanes enabled and the orphan swimlane hidden, issues that would land in the
            // orphan row count as not on board.
            if (swimlaneSettings != null && swimlaneSettings.enabled && agile.hideOrphansSwimlane && swimlane is OrphanRow) {
                onIssueNotOnBoard(issue)
                continue
            }

            if (issue.isReported && swimlane != null) {
                addIssue(column, swimlane, issue)
            }

            // Pre-increment: the loop stops right after the 10000th counted issue.
            if (++i >= MAX_ISSUES_PROCESSED) {
                tooManyIssues = true
                break
            }
        }

        // all issues loaded
        for (row in rows) {
            // Every cell is marked loaded, even when the loop stopped early.
            for (cell in row.cells) {
                cell.boardCellIssues.issuesLoaded = true
            }
        }
    }

    fun filterIssues(q: String?): XdQuery<XdIssue> {
        // Runs a query of its own instead of the board's cached queryResult.
        return sprint!!.xdEntity.getReportedIssues(q, false, true)
    }

    private fun onIssueNotOnBoard(issue: XdIssue) {
        // Only unresolved reported issues raise the count.
        if (issue.resolved == null && issue.isReported) {
            _notOnBoardCount++
        }
    }

    /**
     * Reads the field value of the issue: an entity is returned as is, an iterable gives its first
     * entity or null, and any other type is rejected as a bad request.
     */
    private fun CustomFieldType<*, *>.getSingleValue(columnField: CustomField, issue: XdIssue): Entity? {
        val value = this.getValue(issue.entity, columnField.entity)

        return when {
            value == null -> null
            value is Entity -> value
            value is Iterable<*> -> value.firstOrNull { it is Entity } as? Entity
            else -> throw BadRequestException(Localization.badValueType())
        }
    }

    private fun addIssue(column: BoardColumn, row: BoardRow, issue: XdIssue) {
        val rowId = row.entityLocalId
        // Finds the cell in this column whose row has the same local id; it throws if loadCells
        // has not created one.
        val cell = column.cells.firstOrNull { it.row?.entityLocalId == rowId }!!
        // The issue is wrapped as an Issue resource before it goes into the cell.
        cell.addIssue(XodusDatabase.wrap(Issue::class.java, issue.entity))

        row.timeTrackingData?.addIssue(issue)
        column.timeTrackingData?.addIssue(issue)
    }

    /**
     * Rows from that which do not provide BoardUpdateFromClosure3x1 are created and added; other
     * rows are matched by id and updated. Current rows left unmatched are removed. For example,
     * current A and B with incoming A and one new row give A updated, B removed and the new row
     * added.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        if (that.provides(BoardUpdateFromClosure)) {
            val currentIds = hashMapOf<String, BoardRow>()
            for (it in swimlanes) {
                currentIds.put(it.id, it)
            }
            val toAdd = arrayListOf<BoardRow>()
            for (thatRow in (that as Board).swimlanes) {
                if (!thatRow.provides(BoardUpdateFromClosure3x1)) {
                    toAdd.add(thatRow.create())
                } else {
                    val row = currentIds.remove(thatRow.id)
                    row?.updateFrom(thatRow)
                }

            }
            this.swimlanes.removeAll(currentIds.values)
            this.swimlanes.addAll(toAdd)
        }
        if (that.provides(BoardUpdateFromClosure4)) {
            this.swimlaneOrder.updateFrom((that as Board).swimlaneOrder)
        }
    }
}

val defaultTopSwimlanes = 10
/**
 * Used when the sprint's issue set is empty.
 */
val nop: (XdIssue) -> Boolean = { _ -> false }

/**
 * Null when there is no current request or it lacks the parameter.
 */
fun query(): String? {
  return gapRequest?.getParameter(Board.QUERY_PARAM_NAME)
}
