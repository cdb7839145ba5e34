package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.toList

// The backlog query a board gets by default: the unresolved issues of its projects that are not on the board
fun generateBacklogQuery(agile: XdAgile): String = generateBacklogQuery(agile.name, agile.projects.toList())

fun generateBacklogQuery(boardName: String, projects: Iterable<XdProject>): String {
    val builder = AgileQueryBuilder()
    projects.forEach { builder.appendProject(it.entity) }
    builder.appendPositiveAloneValue("Unresolved")
    return builder.appendHasBoard(boardName, false).toQuery()
}

// Whether the board's backlog still has the default query (for its current name and projects)
fun hasDefaultBacklogQuery(agile: XdAgile): Boolean = agile.backlog?.query == generateBacklogQuery(agile)

// A new backlog saved query with the default query of a board with the given name and projects
fun createDefaultBacklog(boardName: String, projects: Iterable<XdProject>, owner: XdUser): XdSavedQuery = XdSavedQuery.new {
    name = "$boardName Backlog"
    query = generateBacklogQuery(boardName, projects)
    this.owner = owner
}
