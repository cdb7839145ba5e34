package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.agile.common.persistence.BuilderColumn
import jetbrains.youtrack.agile.common.persistence.DefaultAgileTemplate
import jetbrains.youtrack.agile.persistence.XdAgileReportSettings
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.persistence.calculateStates
import jetbrains.youtrack.agile.persistence.swimlane.createDefaultBacklog
import jetbrains.youtrack.agile.settings.getAvailableColumnFields
import jetbrains.youtrack.agile.settings.getAvailableEstimationFields
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

// A named board setup: POST /api/agiles?template=<name> creates a board from it
abstract class AgileTemplate(val name: String) {

    // Sets up a builder that holds the board's name, projects and creator the way the template wants the board
    open fun apply(builder: AgileBoardBuilder): AgileBoardBuilder {
        val creator = builder.creator!!
        val projects = builder.projects
        var result = builder
        getAvailableColumnFields(projects, creator).firstOrNull { it.customFieldType == singleStateFieldType }?.let {
            val field = it.entity.toXd<XdCustomFieldPrototype>()
            result = result.withColumnsPrototype(field).withColumns(calculateStates(projects, field, creator).map { state -> BuilderColumn(state, null, null) })
        }
        if (result.backlog == null) {
            result = result.withBacklog(createDefaultBacklog(result.getAgileName(), projects, creator))
        }
        return result
    }

    fun getAgileBuilder(projects: List<XdProject>): AgileBoardBuilder =
        apply(AgileBoardBuilder().withProjects(projects).withCreator(loggedInUser.toXd<XdUser>()))
}

// Sprints the users fill by hand, estimations in the default estimation field, burndown reports
object ScrumAgileTemplate : AgileTemplate("scrum"), DefaultAgileTemplate {
    override fun apply(builder: AgileBoardBuilder): AgileBoardBuilder {
        val estimation = getAvailableEstimationFields(builder.projects, builder.creator!!).firstOrNull { AgileImpl.isDefaultEstimationField(it.entity) }
        return super.apply(builder.withEstimationPrototype(estimation?.entity?.toXd<XdCustomFieldPrototype>())
                .withReportSettings(XdAgileReportSettings.new { doNotUseBurndown = false }))
    }

    // The board the old REST (POST /rest/admin/agile) creates before it applies the request's settings
    override fun createAgile(name: String?, projects: Iterable<Entity>?, creator: Entity): Entity {
        val builder = AgileBoardBuilder().withProjects(projects?.map { it.toXd<XdProject>() } ?: listOf()).withCreator(creator.toXd<XdUser>())
        return apply(if (name == null) builder else builder.withName(name)).build().entity
    }
}

// No sprints: one continuous board, cumulative flow reports
object KanbanAgileTemplate : AgileTemplate("kanban") {
    override fun apply(builder: AgileBoardBuilder): AgileBoardBuilder =
        super.apply(builder.withSprintOptions(true, true).withReportSettings(XdAgileReportSettings.new { doNotUseBurndown = true }))
}

object AgileTemplates {
    val templates: List<AgileTemplate> = listOf(ScrumAgileTemplate, KanbanAgileTemplate)
}
