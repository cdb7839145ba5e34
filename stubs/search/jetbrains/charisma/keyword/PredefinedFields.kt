// Stand-in for the YouTrack tracker's search and commands: the predefined fields (project, saved search, commented by, dates) and their beans.
package jetbrains.charisma.keyword

import jetbrains.charisma.smartui.keyword.HostCommandExecutor
import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.charisma.smartui.keyword.HostFieldValue
import jetbrains.charisma.smartui.keyword.PredefinedFieldService
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.charisma.persistent.parser
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

val predefinedFieldService: PredefinedFieldService get() = ServiceLocator.getBean("predefinedFieldService") as PredefinedFieldService

val predefinedFieldProject: IField get() = ServiceLocator.getBean("predefinedFieldProject") as IField

/** `project: <short name or name>`; a command moves issues to the project. */
class ProjectField : HostField("project") {
    override fun findValues(name: String, projects: Collection<Entity>): List<IFieldValue<*>> =
        XdProject.all().asSequence().filter { it.shortName.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) }
            .map { ProjectFieldValue(it, this) }.toList()

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?) = issue.toXd<XdIssue>().project == value?.fieldValue

    override fun getValues(issue: Entity, meUser: Entity, grouping: jetbrains.youtrack.api.parser.DateGrouping?): Iterable<IFieldValue<*>> =
        issue.toXd<XdIssue>().project.let { listOf(ProjectFieldValue(it, this)) }

    override fun sortKey(issue: Entity) = issue.toXd<XdIssue>().project.shortName

    override fun createExecutor(value: IFieldValue<*>?, type: PredefinedCommandType?): ICommandExecutor? {
        val project = value?.fieldValue as? XdProject ?: return null
        return HostCommandExecutor(this, "project ${project.shortName}") { entity ->
            val issue = entity.toXd<XdIssue>()
            if (issue.project == project) return@HostCommandExecutor
            // a moved issue gets the next number of its new project
            issue.project = project
            if (issue.isReported) issue.numberInProject = ++project.lastIssueNumber
        }
    }
}

/** `saved search: <name>`: the issues matching a saved query. */
class SavedSearchField : HostField("saved search") {
    override fun findValues(name: String, projects: Collection<Entity>): List<IFieldValue<*>> =
        XdSavedQuery.all().asSequence().filter { it.name.equals(name, ignoreCase = true) }.map { HostFieldValue(it, it.name, this) }.toList()

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?): Boolean {
        val savedQuery = value?.fieldValue as? XdSavedQuery ?: return false
        if (context.isEncloseByIssueFolder(savedQuery.entity)) return false
        context.pushEnclosingIssueFolder(savedQuery.entity)
        try {
            return parser.parse(emptyList(), savedQuery.query.orEmpty(), context).matchesIssue(issue, context, me)
        } finally {
            context.popEnclosingIssueFolder(savedQuery.entity)
        }
    }
}

/** `commented by: <login>`: the stand-in keeps no comments, so no issue has one. */
class CommentedByField : HostField("commented by") {
    override fun findValues(name: String, projects: Collection<Entity>): List<IFieldValue<*>> = usersByLogin(name)
}

/** The users whose login is [name], as values of this field. */
fun HostField.usersByLogin(name: String): List<IFieldValue<*>> =
    XdUser.all().asSequence().filter { it.login.equals(name, ignoreCase = true) }.map { BaseFieldValue(it, it.login, presentation, 0) }.toList()
