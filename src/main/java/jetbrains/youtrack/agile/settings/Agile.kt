/*
 * Exposes a stored agile board as a REST resource. Its properties are delegates over the
 * underlying entity, and access checks go through the XdAgile view returned by xdEntity.
 * updateFrom merges an incoming Agile into this one in a fixed order: projects, an early stop if
 * any project is archived, simple fields and links, then the name, color coding, visibility,
 * swimlane, report, column and sprint settings. createDraftSwimlane picks a permitted project and
 * turns a new draft issue into a swimlane. The companion object finds boards by field or project
 * and wraps the raw entities.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.EntityOperations
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.customfields.persistence.satisfyConditions
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistence.user.DraftsProvider
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.issueFolders.SavedQuery
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.agile.common.persistence.FieldBasedColorCodingImpl
import jetbrains.youtrack.agile.common.persistence.ProjectBasedColorCodingImpl
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.possibleColumnFields
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.liveupdate.Subscription
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.db.util.saveChild
import jetbrains.youtrack.persistent.XdProject
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlinx.dnq.toXd

/**
 * Read and update access are both decided by xdEntity.isAccessible with the matching Operation, so
 * the checks run against the persisted board.
 */
open class Agile : XdDatabaseEntity(), Secured {
    var name by string()
    var orphansAtTheTop by boolean()
    var hideOrphansSwimlane by boolean()
    /**
     * Stored under the link name "timePrototype" rather than the property name.
     */
    var estimationField: CustomField? by directed(CustomField::class).`by`("timePrototype")

    open val columnSettings: ColumnSettings by editableDelegate { XodusDatabase.wrap(ColumnSettings::class.java, entity) }
    /**
     * Not stored on this entity; the list is computed from the board's possibleColumnFields and
     * served as a read-only iterable sub-resource.
     */
    open val availableColumnFields: Iterable<CustomField> by readOnlyDelegate { AgileAvailableColumnFieldsSpecialInlinedMapLazyClosure2x1(xdEntity.possibleColumnFields) }.resource(IterableValueResourceFactory())

    var projects: Collection<Project> by directed_many(Project::class)
    var sprints: Collection<Sprint> by child_many(Sprint::class, AgileSprintsClosure2).resource(SprintsResource)
    /**
     * Null when the sprint logic reports no current sprint; otherwise the sprint entity is wrapped
     * as a Sprint resource.
     */
    open val currentSprint: Sprint? by readOnlyDelegate { xdEntity.sprintLogic.currentSprint?.let { XodusDatabase.wrap(Sprint::class.java, it.entity) } }.resource(SingleValueResourceFactory())
    var backlog: SavedQuery? by directed(SavedQuery::class)
    var flatBacklog by boolean()
    var swimlaneSettings: SwimlaneSettings? by nullableDelegate(AgileSwimlaneSettingsClosure2)
    open val sprintsSettings: SprintsSettings by editableDelegate { XodusDatabase.wrap(SprintsSettings::class.java, entity) }
    var colorCoding: ColorCoding? by nullableDelegate(AgileColorCodingClosure2)
    var reportSettings: AgileReportSettings? by nullableDelegate(AgileSpecialInlinedChildClosure(AgileReportSettingsClosure2 as KProperty1<AgileReportSettings, Agile?>))
    /**
     * Stored under the link name "creator".
     */
    var owner: User? by directed(User::class).`by`("creator")
    open var visibleFor: UserGroup? by directed(UserGroup::class)
    open var visibleForProjectBased by boolean()
    open var updateableBy: UserGroup? by directed(UserGroup::class)
    open var updateableByProjectBased by boolean()
    open var colorizeCustomFields: Boolean by delegate(AgileColorizeCustomFieldsClosure2)

    /**
     * Read-only, built from the board's persisted status.
     */
    open val status: AgileStatus by readOnlyDelegate { AgileStatus(xdEntity.status) }.resource(SingleValueResourceFactory())

    override fun canAccess() = xdEntity.isAccessible(Operation.READ)

    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)

    /**
     * Open, so subclasses may override it; here it gives the same answer as canUpdate.
     */
    open fun isUpdatable() = canUpdate()

    /**
     * Converts the stored entity each time the getter is read; nothing is cached in this class.
     */
    override val xdEntity: XdAgile
        get() = entity.toXd()

    @get:JsonIgnore
    val currentSubscription: Subscription? get() = Sprint.getCurrentAgileSubscription(entity)

    /**
     * The inherited check runs first, so a caller without update rights fails before the job
     * check. After that, any unfinished user-action job on this board blocks updates with a 403.
     */
    override fun assertUpdateAccess() {
        super.assertUpdateAccess()

        if (userActionJobContainer.hasNotFinishedJobForEntity(entity)) {
            throw ForbiddenException(Localization.cantUpdateWithJobs())
        }
    }

    /**
     * Creates a draft swimlane issue on behalf of the logged-in user.
     */
    fun createDraftSwimlane(availableProjectsGetter: () -> Iterable<XdProject>): Issue {
        // Fails with 403 before any draft is created if swimlane issues cannot be created on this
        // board.
        val swimlanesSettingsLogic = xdEntity.swimlaneSettingsLogic
        if (!swimlanesSettingsLogic.canCreateSwimlaneIssue()) {
            throw ForbiddenException(Localization.cantCreateSwimlane())
        }
        val provider = DraftsProvider(loggedInUser)
        val project = getDraftProject(provider, swimlanesSettingsLogic, availableProjectsGetter)
        // The draft is made in the chosen project, marked as a swimlane, then passed to
        // satisfyConditions, in that order.
        val draft = provider.getNewDraft(project.entity).asIssue
        swimlanesSettingsLogic.makeSwimlane(draft.xdEntity)
        satisfyConditions(draft.xdEntity)
        return draft
    }

    // Prefers the project of the last created issue, then the user's folder project
    private fun getDraftProject(provider: DraftsProvider,
                                swimlanesSettingsLogic: SwimlaneSettingsLogic,
                                availableProjectsGetter: () -> Iterable<XdProject>): XdProject {
        // Only projects where a swimlane issue may be created are candidates. Example: the getter
        // yields A and B, only B passes, and the last created issue was in A; A is skipped, and B
        // is returned through the folder check or the first() fallback.
        val draftProjects = availableProjectsGetter().filter { swimlanesSettingsLogic.canCreateSwimlaneIssueInProject(it) }
        if (draftProjects.isEmpty()) {
            throw BadRequestException(Localization.cantCreateInCell())
        }

        // A missing last-issue project or one outside the candidates falls through to the next
        // choice.
        val lastIssueProject = provider.lastCreatedIssueProject?.toXd() as XdProject?
        if (lastIssueProject != null && draftProjects.contains(lastIssueProject)) {
            return lastIssueProject
        }

        val folderProject = provider.userFolderProject?.toXd() as XdProject?
        if (folderProject != null && draftProjects.contains(folderProject)) {
            return folderProject
        }

        // The fallback follows the iteration order of availableProjectsGetter.
        return draftProjects.first()
    }

    /**
     * The base class applies its part first, and that is then cast to Agile. Each later block runs
     * only when that provides the matching property, so fields it lacks keep their values.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        that as Agile

        // With AgileUpdateFromClosure present, the collection is applied from that; otherwise the
        // current projects are checked, and an archived one raises BadRequestException.
        if (that provides AgileUpdateFromClosure) {
            applyCollection(that, AgileUpdateFromClosure2, AgileUpdateFromClosure3)
        } else {
            checkProjects()
        }

        // If any project is archived, the update stops here without an error. Every field below is
        // left unchanged.
        if (hasArchivedProjects()) return

        // simpleProperties lists five Boolean properties that are copied one by one.
        simpleProperties.forEach {
            apply(that, it)
        }

        simpleLinks.forEach {
            applyLink(that, it)
        }

        apply(that, AgileUpdateFromClosure6, AgileUpdateFromClosure7(that))

        // The lambda returns it.name as the value to store. The backlog rewrite therefore runs
        // while this.name still holds the old name.
        apply(that, AgileUpdateFromClosure8) {
            // When the board is renamed, the board filter in the backlog query follows the new name
            if (this.name != it.name && this.backlog != null && this.backlog!!.query != null) {
                val oldQuery = this.backlog!!.query!!
                val oldBoardFiltering = AgileQueryBuilder()
                        .appendHasBoard(this.name!!, false)
                        .toQuery()

                // Only an exact text match is replaced. Example: renaming "A" to "B" swaps the
                // has-board filter built for "A" with the one built for "B"; a query without that
                // text is left as it is.
                if (oldQuery.contains(oldBoardFiltering)) {
                    val newBoardFiltering = AgileQueryBuilder()
                            .appendHasBoard(it.name!!, false)
                            .toQuery()
                    this.backlog!!.query = oldQuery.replace(oldBoardFiltering, newBoardFiltering)
                }
            }

            it.name
        }

        // Codings of the same $type are updated in place. A different type, or null on either
        // side, replaces the coding with a saved child copy of the incoming one, or with null if
        // that has none.
        if (that provides AgileUpdateFromClosure10) {
            if (this.colorCoding != null && that.colorCoding != null) {
                if (this.colorCoding!!.`$type` == that.colorCoding!!.`$type`) {
                    this.colorCoding!!.updateFrom(that.colorCoding!!)
                } else {
                    this.colorCoding = that.colorCoding?.saveChild(this, AgileUpdateFromClosure11)
                }
            } else {
                this.colorCoding = that.colorCoding?.saveChild(this, AgileUpdateFromClosure11)
            }
        }

        if (that provides AgileUpdateFromClosure12) {
            // The sharing permission is needed only when project-based visibility is switched on;
            // switching it off needs no check.
            if (that.visibleForProjectBased != visibleForProjectBased && that.visibleForProjectBased) {
                assertVisibilityAllowed()
            }
            apply(that, AgileUpdateFromClosure13)
        }

        if (that provides AgileUpdateFromClosure14) {
            val oldGroup = visibleFor
            val newGroup = that.visibleFor
            // The permission is checked only when a non-null group is set that differs by id from
            // the current one. Clearing the group or keeping the same id needs none.
            if (newGroup != null && (oldGroup == null || oldGroup.id != newGroup.id)) {
                assertVisibilityAllowed()
            }
            apply(that, AgileUpdateFromClosure15, AgileUpdateFromClosure16)
        }

        if (that provides AgileUpdateFromClosure17) {
            val newSettings = that.swimlaneSettings
            val currentSettings = this.swimlaneSettings
            // Null clears the settings. Incoming settings that provide AgileUpdateFromClosure18
            // must carry the current settings' id and are merged in place. Any others are saved as
            // a new child.
            if (newSettings == null) {
                this.swimlaneSettings = null
            } else if (newSettings.provides(AgileUpdateFromClosure18)) {
                if (newSettings.id != currentSettings?.id) {
                    throw BadRequestException(Localization.cantUpdateFromEntity())
                }
                currentSettings.updateFrom(newSettings)
            } else {
                this.swimlaneSettings = newSettings.saveChild(this, AgileUpdateFromClosure19)
                if (currentSettings != null) {
                    // The old settings entity is removed only after the new child is saved and
                    // linked.
                    EntityOperations.remove(currentSettings.entity)
                }
            }
        }

        if (that provides AgileUpdateFromClosure20) {
            // With no settings yet, the incoming report settings are saved as a new entity;
            // otherwise they are merged in place.
            if (this.reportSettings == null) {
                this.reportSettings = save(that.reportSettings!!) as AgileReportSettings
            } else {
                this.reportSettings!!.updateFrom(that.reportSettings!!)
            }
        }

        if (that provides AgileUpdateFromClosure21) {
            // Column and sprint settings come from non-null editable delegates, so they are always
            // merged in place and never replaced.
            this.columnSettings.updateFrom(that.columnSettings)
        }
        if (that provides AgileUpdateFromClosure22) {
            this.sprintsSettings.updateFrom(that.sprintsSettings)
        }
    }

    companion object {
        fun assertVisibilityAllowed() {
            // The logged-in user needs SHARE_WATCH_FOLDER; without it the visibility change is
            // refused with a 403.
            if (!loggedInUser.hasPermission(Permission.SHARE_WATCH_FOLDER)) {
                throw ForbiddenException(Localization.cantShareAgile())
            }
        }

        /**
         * Each lookup queries AgileImpl with the raw field or project entity and wraps every
         * result as an Agile.
         */
        fun getAgilesUsingFieldAsState(field: CustomField): Collection<Agile> {
            return AgileImpl.getAgilesUsingFieldAsState(field.entity).wrap()
        }

        fun getAgilesUsingFieldForSwimlaneSettings(field: CustomField): Collection<Agile> {
            return AgileImpl.getAgilesUsingFieldForSwimlaneSettings(field.entity).wrap()
        }

        fun getAgilesUsingFieldAsEstimation(field: CustomField): Collection<Agile> {
            return AgileImpl.getAgilesUsingFieldAsEstimation(field.entity).wrap()
        }

        fun getAgilesWithSelectedProject(project: Project): Collection<Agile> {
            return AgileImpl.getAgilesWithSelectedProject(project.entity).wrap()
        }

        /**
         * Eager: the whole result is mapped into a new list.
         */
        private fun Iterable<Entity>.wrap(): List<Agile> = map { XodusDatabase.wrap(Agile::class.java, it) }

        private val simpleProperties: List<KMutableProperty1<Agile, Boolean>> = listOf(
                AgileCompanionSimplePropertiesClosure,
                AgileCompanionSimplePropertiesClosure2,
                AgileCompanionSimplePropertiesClosure3,
                AgileCompanionSimplePropertiesClosure4,
                AgileCompanionSimplePropertiesClosure5
        ) as List<KMutableProperty1<Agile, Boolean>>

        /**
         * The wrapper class is chosen by comparing the entity's type name with the stored name of
         * each implementation. Null input gives null, and an unknown type throws
         * IllegalStateException.
         */
        fun wrapColorCoding(entity: Entity?): ColorCoding? {
            if (entity == null) return null
            if (entity.type == XodusDatabase.getName(ProjectBasedColorCodingImpl::class.java))
                return XodusDatabase.wrap(ProjectBasedColorCoding::class.java, entity)
            if (entity.type == XodusDatabase.getName(FieldBasedColorCodingImpl::class.java))
                return XodusDatabase.wrap(FieldBasedColorCoding::class.java, entity)
            throw IllegalStateException("No color coding for type ${entity.type}")
        }

        /**
         * Three link properties, applied with applyLink in the order listed.
         */
        private val simpleLinks: List<KMutableProperty1<Agile, out DatabaseEntity?>> = listOf(
                AgileCompanionSimpleLinksClosure,
                AgileCompanionSimpleLinksClosure2,
                AgileCompanionSimpleLinksClosure3
        ) as List<KMutableProperty1<Agile, out DatabaseEntity?>>

        /**
         * Gives the colorCoding property its sub-resource, built from the parent board, the
         * property and its metadata.
         */
        open class ColorCodingResourceFactory : ResourceFactory<Agile, ColorCoding> {
            override fun getSubResourceForEntity(parent: Agile, property: KMutableProperty1<Agile, ColorCoding?>, meta: MetaData<Agile, ColorCoding>): Any {
                return AgileCompanionColorCodingResourceFactoryGetSubResourceForEntityClosure(parent, property, meta, parent, property, meta)
            }
        }
    }
}

/**
 * True if any project is archived; an empty project list gives false.
 */
fun Agile.hasArchivedProjects() = projects.any { it.archived }

/**
 * Throws on the first archived project found; a null project name becomes an empty string in the
 * message.
 */
fun Agile.checkProjects() {
    projects.forEach {
        if (it.archived) {
            throw BadRequestException(Localization.cantHaveArchivedProject(it.name ?: ""))
        }
    }
}
