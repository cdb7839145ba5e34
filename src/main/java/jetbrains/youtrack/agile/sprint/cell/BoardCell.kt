/*
 * Represents one cell of an agile board, where one row meets one column, and exposes the issues in
 * that cell. It also finds the current user's first fitting draft issue and can create a new draft
 * there. The issue collection comes from the subclass's createBoardCellIssues, and addIssue and
 * boardCellIssues cast it back to IBoardCellIssues. Draft creation checks the row, picks a project
 * that both column and row accept, then turns the draft into a task. Most members dereference row
 * and column with !!, so both must be set before those members are used.
 */
package jetbrains.youtrack.agile.sprint.cell

import com.fasterxml.jackson.annotation.JsonIgnore
import javax.ws.rs.BadRequestException
import jetbrains.charisma.customfields.persistence.satisfyConditions
import jetbrains.charisma.persistence.user.DraftsProvider
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getProjectsForIssueCreation
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.BoardColumn
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.IssueBasedSwimlane
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.intersect

abstract class BoardCell(row: BoardRow? = null, column: BoardColumn? = null) : DelegateProvider<BoardCell>() {

    abstract protected fun createBoardCellIssues(cell: BoardCell) : IBoardCellIssues

    open val row : BoardRow? = row

    open val column : BoardColumn? = column

    /**
     * Row and column ids are joined with a dot, so row "r1" and column "c2" give "r1.c2"; it
     * throws if either is null.
     */
    override val id: String
        get() = "${row!!.id}.${column!!.id}"

    var issues: MutableCollection<Issue> by delegate {
        // The link factory ignores its last two arguments and asks the subclass for this cell's
        // collection, which addIssue and boardCellIssues expect to implement IBoardCellIssues.
        OneWayDelegateImpl<BoardCell, Issue>({ cell, _, _ -> createBoardCellIssues(cell) }, Issue::class, LinkMetaData())
    }.resource(BoardCellIssuesResourceFactory)

    open val issuesCount: Int
        get() = issues.size

    fun addIssue(issue: Issue) {
        (issues as IBoardCellIssues).addIssue(issue)
    }

    open val boardCellIssues : IBoardCellIssues
        get() = issues as IBoardCellIssues

    open val draftIssue : Issue? by readOnlyDelegate {
        val userDrafts = DraftsProvider(loggedInUser).orderedDrafts
        val cellRow = row
        val cellColumn = column
        // With no row or column there is no cell to match drafts against, so the result is null.
        if (cellRow != null && cellColumn != null) {
            val agile = board!!.sprint!!.agile!!
            val logic = agile.xdEntity.swimlaneSettingsLogic
            // Drafts are narrowed by the row filter, then by the column filter, then kept only if
            // they are in the sprint's issues. Swimlane issues are dropped, and the first
            // accessible draft is returned in the provider's draft order.
            val columnIssues = cellColumn.filterIssues(cellRow.filterIssues(userDrafts.asQuery(XdIssue)))
            columnIssues.intersect(agile.xdEntity.sprintLogic.getIssues(sprint)).asIterable()
                    .filter { i -> !logic.isSwimlane(i) }
                    .asSequence()
                    .map { XodusDatabase.wrap(Issue::class.java, it.entity) }
                    .firstOrNull { it.canAccess() }
        } else {
            null
        }
    }.resource(DraftIssueResourceFactory)

    override fun updateFrom(that: Entity) {
        // The collection is replaced only when the incoming cell provides issues. Clearing first
        // makes the result match the incoming list, with each item resolved through find.
        if (that is BoardCell && that.provides(BoardCell::issues)) {
            issues.clear()
            issues.addAll(that.issues.map { it.find() })
        }
    }

    @get:JsonIgnore
    val sprint : XdSprint
        get() = row!!.sprint

    @get:JsonIgnore
    val board : Board?
        get() = row!!.board

    fun createDraftIssue() : Issue {
        val provider = DraftsProvider(loggedInUser)
        // The row is checked before any draft is obtained, so a refused cell creates no draft.
        if (!row!!.canAddIssue()) {
            throw BadRequestException(Localization.cantCreateInCell())
        }
        val project = getDraftProject(provider)
        val draft = provider.getNewDraft(project.entity).asIssue
        // The sprint-change check runs before makeTask and satisfyConditions change the draft.
        sprint.agile.assertCanChangeIssueSprint(draft.xdEntity)
        sprint.agile.swimlaneSettingsLogic.makeTask(draft.xdEntity)
        draft.xdEntity.satisfyConditions()
        return draft
    }

    // Prefers the last used project, then the swimlane issue's project, then the user's folder project
    private fun getDraftProject(provider: DraftsProvider): XdProject {
        // Candidates are the agile's creation projects that both the column's agile column and the
        // row accept. An empty list fails with the same error as a refused row.
        val draftProjects = sprint.agile.getProjectsForIssueCreation().filter { matchesProject(it)}
        if (draftProjects.isEmpty()) {
            throw BadRequestException(Localization.cantCreateInCell())
        }

        provider.lastCreatedIssueProject?.toXd<XdProject>()?.let { if(draftProjects.contains(it)) return it }
        val cellRow = row
        if(cellRow is IssueBasedSwimlane){
             cellRow.issue?.project?.entity?.toXd<XdProject>()?.let { if(draftProjects.contains(it)) return it }
         }
        provider.userFolderProject?.toXd<XdProject>()?.let { if(draftProjects.contains(it)) return it }

        // This is reached when none of the three preferred projects is among the candidates. For
        // candidates [A, B] and a last-used project C, the result is A.
        return draftProjects.first()
    }

    private fun matchesProject(entity: XdProject) =
            column!!.agileColumn!!.matchesProject(entity) && row!!.matchesProject(entity)
}
