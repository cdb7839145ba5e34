package jetbrains.youtrack.agile.sprint.row

import jetbrains.charisma.persistent.Issue
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.moveIssue
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct

fun Sprint.addRowIssuesToBoardIfRequired(row: BoardRow) {
    val withIssues = gapRequest?.getParameter("withIssues")?.toBoolean() ?: false
    if (withIssues) {
        val agile = this.agile!!
        val issuesFromAgileProjects = agile.xdEntity.projects.flatMapDistinct(XdProject::issues)
        val issuesAssignedToAnySprint =
                agile.xdEntity.sprints
                        .flatMapDistinct("_issues", XdIssue)
        val issuesToAdd = row
                .filterIssues(issuesFromAgileProjects)
                .exclude(issuesAssignedToAnySprint)
        
        val columnSettings = agile.columnSettings
        val field = columnSettings.field ?: return
        val operation = field.mpsClass.getWriteOperation(field.entity)
        val columns = if (columnSettings.columns.isEmpty())
            return
        else
            columnSettings.columns.flatMap { it.fieldValues.map { it.name } }.toSet()
        val vr = field.mpsClass.getValueRenderer(null, field.entity)
        val swimlaneSettings = agile.xdEntity.swimlaneSettingsLogic
        for (issue in issuesToAdd
                .asIterable()
                .filter { agile.xdEntity.canChangeIssueSprint(it) }) {
            if (issue.resolved == null && !swimlaneSettings.isSwimlane(issue) && issue.isAccessible(operation)) {
                val value =
                        vr.getPresentation(field.mpsClass.getValue(issue.entity, field.entity), DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
                // issues whose value has no column go to the first unresolved column of their project
                if (!columns.contains(value)) {
                    val column = columnSettings.columns.first { it.matchesProject(issue.project) && !it.isResolved }
                    try {
                        moveIssue(xdEntity, issue, row.entityLocalId, column.xdEntity)
                    } catch (ignored: LogicException) {
                        
                    }
                }
            }
            issues.add(XodusDatabase.wrap(Issue::class.java, issue.entity))
        }
    }
}
