/*
 * Creates a new persisted agile board from settings gathered through a fluent builder. Each
 * with-method first copies every field into a fresh builder via createCopy and then changes only
 * its own fields, so the receiver is never modified and can be reused as a template. build creates
 * the XdAgile entity and copies the plain fields into it. It then runs private extension helpers
 * that set the sprint options, access settings and columns, and finally applies the swimlane,
 * estimation, color, backlog and default-limit settings. creator and reportSettings must be set
 * before build, because both are asserted non-null there.
 */
package jetbrains.youtrack.agile.persistence.builder

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.common.persistence.AgileAccessSettings
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.agile.common.persistence.BuilderColumn
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileReportSettings
import jetbrains.youtrack.agile.persistence.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.logic.ChangeAgileSettingsUtil
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first

/**
 * The fields are public vars, so callers can also assign them directly instead of using the
 * copying with-methods.
 */
class AgileBoardBuilder() {

    var name: String? = null
    var projects: List<XdProject> = listOf()
    var creator: XdUser? = null
    var updatableBy: AgileAccessSettings? = null
    var visibleFor: AgileAccessSettings? = null
    var columnsPrototype: XdCustomFieldPrototype? = null
    var columns: Iterable<BuilderColumn>? = null
    var colorCoding: XdCardColorCoding? = null
    var estimationPrototype: XdCustomFieldPrototype? = null
    var swimlaneSettings: XdSwimlaneSettings? = null
    var backlog: XdSavedQuery? = null
    var sprintField: XdCustomFieldPrototype? = null
    /**
     * These defaults are what initSprintOption writes when no sprint method was called: explicit
     * sprints, sprints enabled, and no sync field.
     */
    var isExplicit: Boolean = true
    var disableSprints: Boolean = false

    var reportSettings: XdAgileReportSettings? = null

    var explicitQuery : String? = null

    fun withName(name: String): AgileBoardBuilder {
        return createCopy().apply {
            this.name = name
        }
    }

    fun withProjects(projects: List<XdProject>): AgileBoardBuilder {
        return createCopy().apply {
            this.projects = projects
        }
    }

    /**
     * Choosing a sync field turns sprints on and makes the board non-explicit, so call order
     * matters: withSprintField(p).withSprintOptions(true, false) ends with sprintField null again.
     */
    fun withSprintField(prototype: XdCustomFieldPrototype): AgileBoardBuilder {
        return createCopy().apply {
            sprintField = prototype
            disableSprints = false
            isExplicit = false
        }
    }

    /**
     * Only an explicit board drops the sync field; passing false keeps whatever withSprintField
     * stored.
     */
    fun withSprintOptions(isExplicit: Boolean, disableSprints: Boolean): AgileBoardBuilder {
        return createCopy().apply {
            if (isExplicit) {
                sprintField = null
            }
            this.isExplicit = isExplicit
            this.disableSprints = disableSprints
        }
    }

    fun withExplicitQuery(query: String): AgileBoardBuilder {
        return createCopy().apply {
            this.explicitQuery = query
        }
    }

    /**
     * Replaces the whole project list with a single-element list instead of adding to it.
     */
    fun withProject(project: XdProject): AgileBoardBuilder {
        return withProjects(listOf(project))
    }

    fun withSwimlaneSettings(settings: XdSwimlaneSettings?): AgileBoardBuilder {
        return createCopy().apply {
            swimlaneSettings = settings
        }
    }

    fun withCreator(creator: XdUser): AgileBoardBuilder {
        return createCopy().apply {
            this.creator = creator
        }
    }

    fun withColorCoding(colorCoding: jetbrains.youtrack.agile.persistence.XdCardColorCoding?): AgileBoardBuilder {
        return createCopy().apply {
            this.colorCoding = colorCoding
        }
    }

    fun withBacklog(query: XdSavedQuery?): AgileBoardBuilder {
        return createCopy().apply {
            backlog = query
        }
    }

    fun withColumns(columns: Iterable<BuilderColumn>): AgileBoardBuilder {
        return createCopy().apply {
            this.columns = columns
        }
    }

    fun withUpdatableBy(settings: AgileAccessSettings?): AgileBoardBuilder {
        return createCopy().apply {
            this.updatableBy = settings
        }
    }

    fun withVisibleFor(settings: AgileAccessSettings?): AgileBoardBuilder {
        return createCopy().apply {
            this.visibleFor = settings
        }
    }

    fun withColumnsPrototype(prototype: XdCustomFieldPrototype?): AgileBoardBuilder {
        return createCopy().apply {
            this.columnsPrototype = prototype
        }
    }

    fun withEstimationPrototype(prototype: XdCustomFieldPrototype?): AgileBoardBuilder {
        return createCopy().apply {
            this.estimationPrototype = prototype
        }
    }

    fun withReportSettings(settings: XdAgileReportSettings): AgileBoardBuilder {
        return createCopy().apply {
            this.reportSettings = settings
        }
    }

    /**
     * The steps run inside XdAgile.new, so the helper extensions below act on the entity being
     * created.
     */
    fun build(): XdAgile = XdAgile.new {
        name = getAgileName()

        projects.addAll(this@AgileBoardBuilder.projects)
        owner = this@AgileBoardBuilder.creator!!
        reportSettings = this@AgileBoardBuilder.reportSettings!!
        explicitQuery = this@AgileBoardBuilder.explicitQuery

        // Must come after projects.addAll, because initSprintOption looks up the sprint field
        // through the entity's projects.
        initSprintOption()

        setUpdatableBy()
        setVisibleFor()
        initColumnsField()

        swimlaneSettings = this@AgileBoardBuilder.swimlaneSettings

        timePrototype = this@AgileBoardBuilder.estimationPrototype
        colorCoding = this@AgileBoardBuilder.colorCoding
        backlog = this@AgileBoardBuilder.backlog

        // fall back to default limits when none are set
        if (maxSwimlanes < 1) {
            // Any value below 1, such as 0 or a negative number, is replaced by the default; the
            // same rule applies to tasks per column.
            maxSwimlanes = AgileImpl.DEFAULT_MAX_SWIMLINES
        }
        if (maxTasksPerColumn < 1) {
            maxTasksPerColumn = AgileImpl.DEFAULT_MAX_TASKS_PER_COLUMN
        }
    }

    /**
     * Example: with name null and projects [A, B], the board is named after A; with no name and no
     * projects, the result is an empty string.
     */
    fun getAgileName() = this.name ?: (this.projects.firstOrNull()?.name ?: "")


    /**
     * With a sync field, the first sprint is renamed to the field's null-value text, and
     * createMissingSprints is run after that rename.
     */
    private fun XdAgile.initSprintOption() {
        sprintSyncField = this@AgileBoardBuilder.sprintField
        isExplicit = this@AgileBoardBuilder.isExplicit
        disableSprints = this@AgileBoardBuilder.disableSprints
        if (sprintSyncField != null) {
            val firstSprint = sprints.first()
            // Projects are checked in order; mapNotNull skips projects where the prototype has no
            // project field, and the first match wins.
            val field = projects.asSequence()
                    .mapNotNull { this@AgileBoardBuilder.sprintField?.getProjectCustomField(it) }
                    .firstOrNull()
            // If no project has the field, or its nullValueText is null, the first sprint keeps
            // its current name.
            field?.nullValueText?.let {
                firstSprint.name = it
            }
            ChangeAgileSettingsUtil.createMissingSprints(this)
        }
    }

    /**
     * When updatableBy is null, the entity's access fields are left unset; a settings object with
     * no group clears updateableBy to null.
     */
    private fun XdAgile.setUpdatableBy() {
        this@AgileBoardBuilder.updatableBy?.let {
            updateableByProjectBased = it.isProjectBased
            updateableBy = it.group?.toXd()
        }
    }

    /**
     * Follows the same rule as setUpdatableBy, applied to visibility.
     */
    private fun XdAgile.setVisibleFor() {
        this@AgileBoardBuilder.visibleFor?.let {
            visibleForProjectBased = it.isProjectBased
            visibleFor = it.group?.toXd()
        }
    }

    /**
     * Each column's ordinal is its position in the iterable, so the third column gets ordinal 2.
     */
    private fun XdAgile.initColumnsField() {
        statePrototype = this@AgileBoardBuilder.columnsPrototype
        this@AgileBoardBuilder.columns?.forEachIndexed { index, column ->
            val agileColumn = this.newColumn(column.name)
            agileColumn.ordinal = index
            // A WIP limit is created only when at least one bound is given, and only the bounds
            // that were supplied are set on it.
            if (column.min != null || column.max != null) {
                agileColumn.wipLimit = XdWipLimit.new {
                    column.max?.let { max = it }
                    column.min?.let { min = it }
                }
            }
        }
    }

    /**
     * The copy is shallow: the projects list and the columns iterable are shared by reference. Any
     * new field must also be copied here, or every with-method call will reset it.
     */
    private fun createCopy(): AgileBoardBuilder {
        val current = this
        return AgileBoardBuilder().apply {
            this.name = current.name
            this.projects = current.projects
            this.creator = current.creator
            this.visibleFor = current.visibleFor
            this.updatableBy = current.updatableBy
            this.columnsPrototype = current.columnsPrototype
            this.colorCoding = current.colorCoding
            this.estimationPrototype = current.estimationPrototype
            this.swimlaneSettings = current.swimlaneSettings
            this.backlog = current.backlog
            this.sprintField = current.sprintField
            this.isExplicit = current.isExplicit
            this.disableSprints = current.disableSprints
            this.columns = current.columns
            this.reportSettings = current.reportSettings
            this.explicitQuery = current.explicitQuery
        }
    }

}
