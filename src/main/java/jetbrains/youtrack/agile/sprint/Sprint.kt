/*
 * Exposes an agile sprint as a REST resource whose properties delegate to persisted fields. It
 * also carries sprint changes over to a sprint sync custom field when the sprint is renamed,
 * archived, given a new finish date or removed. Changes to the name, finish and archived state go
 * through helpers that first look up the sync field values matching the sprint name, using
 * getFieldsForName and getProjectFieldsWithNullValueForName. Edits to those field values are
 * checked against the agile owner's permissions, while access to the sprint resource follows the
 * agile's READ and UPDATE rights. The companion finds live-update subscriptions by a ticket id
 * taken from the current request.
 */
package jetbrains.youtrack.agile.sprint

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl
import jetbrains.charisma.customfields.complex.common.getFields
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.reportedIssuesChildFilter
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.common.persistence.AgileExt
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.reports.findSprintReport
import jetbrains.youtrack.agile.rest.sprintIssuesService
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.checkProjects
import jetbrains.youtrack.agile.settings.sprintListenerContainer
import jetbrains.youtrack.agile.sprint.liveupdate.Subscription
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.bidir_collection
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.gaprest.filters.getGapRequest
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.reportTypeMapping
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd
import mu.KLogging

open class Sprint : XdDatabaseEntity(), Secured {


    /**
     * Converts the underlying entity to its typed form on every read, so nothing is cached here.
     */
    override val xdEntity : XdSprint
        get() = entity.toXd<XdSprint>()

    var agile: Agile? by nullableDelegate(SprintSpecialInlinedParentManyClosure(SprintAgileClosure2))

    /**
     * Read and written through the persisted property versionName; updateFrom routes name changes
     * through updateSprintName so that matching sync field values follow.
     */
    var name: String? by string().by("versionName")

    var goal: String? by string()

    var start: Long? by long_nullable()

    var finish: Long? by long_nullable()

    var archived: Boolean by boolean()


    /**
     * Built from this sprint and the current query() and served as a single nested resource;
     * updateFrom forwards incoming board changes to it.
     */
    open val board: Board by readOnlyDelegate {
        Board(this@Sprint, query())
    }.resource(SingleValueResourceFactory())

    var isDefault: Boolean by delegate(SprintIsDefaultClosure2)

    /**
     * Linked both ways with Issue through its _sprints side and stored as _issues; reads pass
     * through reportedIssuesChildFilter before being served.
     */
    var issues : MutableCollection<Issue> by bidir_collection(
        Issue::class,
        "_sprints",
        SprintIssuesClosure2
    )
        .by("_issues")
        .filter(reportedIssuesChildFilter())
        .resource(SprintIssuesResourceFactory)

    /**
     * Recounted on each read by asking sprintIssuesService for this sprint's unresolved issues.
     */
    open val unresolvedIssuesCount : Int by readOnlyDelegate {
        sprintIssuesService.unresolvedIssuesOf(this@Sprint).size()
    }

    open var previousSprint: Sprint by nullableDelegate()

    /**
     * Null when findSprintReport finds no report for this sprint; otherwise the stored entity is
     * wrapped according to its report type.
     */
    open val report : Report<*>? by readOnlyDelegate {
        val reportEntity = findSprintReport(xdEntity)
        reportEntity?.let { reportTypeMapping.wrap(it.entity) }
    }.resource(SprintBasedReportResourceFactory)

    /**
     * Updating needs UPDATE on the sprint's agile, while canAccess needs only READ.
     */
    override fun canUpdate(): Boolean = xdEntity.agile.isAccessible(Operation.UPDATE)

    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
        return when(property) {
            // The property matched by SprintCanUpdatePropertyClosure can be edited by anyone who
            // can read the agile; every other property needs canUpdate.
            SprintCanUpdatePropertyClosure -> canAccess()
            else -> canUpdate()
        }
    }

    override fun canAccess() : Boolean = xdEntity.agile.isAccessible(Operation.READ)

    /**
     * agile must be set, and checkProjects runs before anything is written. Each special-cased
     * property goes through its helper only when the incoming sprint provides it, and the apply
     * calls copy the remaining properties. The name helper runs only when the name differs, so an
     * unchanged name never touches sync field values.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        agile!!.checkProjects()
        that as Sprint
        if(that.provides(SprintUpdateFromClosure) && that.name != name) {
            updateSprintName(that.name!!)
        }
        apply(that, SprintUpdateFromClosure2)
        if (that.provides(SprintUpdateFromClosure3)) {
            updateSprintFinishDate(that.finish)
        }
        apply(that, SprintUpdateFromClosure4)

        if(that.provides(SprintUpdateFromClosure5)) {
            updateSprintArchivedState(that.archived)
        }
        apply(that, SprintUpdateFromClosure6)

        if(that.provides(SprintUpdateFromClosure7)) {
            board.updateFrom(that.board)
        }
    }

    /**
     * With a sync field, removal is refused when a project field uses the sprint name as its
     * empty-field text, or when the agile owner cannot update some matching value. If neither
     * applies, the sprint is deleted and flushed, and the collected field entities are handed to a
     * silent job on behalf of the logged-in user.
     */
    fun removeSprint() {
        val agile = agile!!
        val syncField = agile.sprintsSettings.sprintSyncField
        if (syncField != null) {
            if (getProjectFieldsWithNullValueForName(name!!).any()) {
                throw LocalizedBadRequestException("Sprint.cant_remove_sprint_null_value", name!!)
            }

            // Collected before deletion so that a permission failure on any field stops the
            // removal before anything is deleted.
            val fieldsForName = ArrayList<Entity>()

            for (field in getFieldsForName(name!!).asIterable()) {
                if (!field.isAccessible(Operation.UPDATE, getAgileOwner())) {
                    throw LocalizedForbiddenException("Sprint.cant_remove_sprint_no_permissions", name!!)
                }
                fieldsForName += field.entity
            }

            delete()
            flush()

            userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
                loggedInUser, SprintRemoveSprintClosure(fieldsForName),
                "remove field", *fieldsForName.toTypedArray()
            )
        } else {
            delete()
        }
    }


    /**
     * Pushes the new archived state to matching version values before storing it. Example:
     * unarchiving (archived true, newArchived false) when no field value has the sprint name and
     * no project field uses it as empty text is allowed only if the agile owner can edit some
     * bundle of the sync field.
     */
    private fun updateSprintArchivedState(newArchived: Boolean) {
        val agile = agile!!
        val syncField = agile.sprintsSettings.sprintSyncField
        if (syncField != null) {
            val fieldsForName = updateVersions(syncField, SprintUpdateSprintArchivedStateFieldValuesClosure(newArchived))
            // Unarchiving needs an existing field value or an editable bundle to restore the sprint value in
            if (archived && !newArchived
                && !fieldsForName.any() && !getProjectFieldsWithNullValueForName(name!!).any()) {
                if (getEditableBundles(syncField).isEmpty()) {
                    throw LocalizedForbiddenException("Sprint.can_unarchive_sprint", name!!)
                }
            }
        }
        // Assigned last so that the check above still sees the old archived value.
        archived = newArchived
    }


    /**
     * Version values named after the sprint get the new finish date, possibly null, through the
     * closure; then the sprint's own finish is stored.
     */
    private fun updateSprintFinishDate(date: Long?) {
        val agile = agile!!
        val syncField = agile.sprintsSettings.sprintSyncField
        if (syncField != null) {
            updateVersions(syncField, SprintUpdateSprintFinishDateClosure(date))
        }
        finish = date
    }

    /**
     * Only version-typed sync fields are changed, and only values the agile owner may update;
     * other values are skipped silently. Every matching value is returned regardless of type or
     * permission, so callers can tell whether any value exists.
     */
    private fun updateVersions(syncField : CustomField, updateVersion : (XdProjectVersion) -> Unit) : Iterable<XdField> {
        val type = syncField.customFieldType
        val fieldsForName = getFieldsForName(name!!).asIterable()
        if ((type == multiVersionFieldType || type == singleVersionFieldType)) {
            fieldsForName
                .filter { it.isAccessible(Operation.UPDATE, getAgileOwner()) }
                .forEach { (it as? XdProjectVersion)?.let(updateVersion) }
        }
        return fieldsForName
    }

    /**
     * Bundles of the sync field across the agile that the agile owner may edit; callers treat an
     * empty list as grounds for refusing an unarchive or a rename.
     */
    fun getEditableBundles(sprintSyncField: CustomField): List<Entity> =
        AgileExt.getAllBundles(agile!!.entity, sprintSyncField.entity)
            .filter { (it.asPersistentClass() as FieldBundleImpl).isEditable(getAgileOwner().entity, it) }

    /**
     * A new sprint just takes the name. Otherwise the name is set first, then every field value
     * and project-field empty text holding the old name is renamed, but only if the agile owner
     * can edit all of them. If any cannot, none are renamed and a forbidden error is thrown; its
     * message depends on whether any bundle is editable.
     */
    private fun updateSprintName(newName: String) {
        if (entity.isNew) {
            name = newName
            return
        }
        val oldName = name!!
        name = newName
        val fieldsForName = getFieldsForName(oldName).asIterable()
        val projectFieldWithNullValueForName = getProjectFieldsWithNullValueForName(oldName)

        fun allEditable() = !fieldsForName.any { !it.isAccessible(Operation.UPDATE, getAgileOwner()) }
                && !projectFieldWithNullValueForName.any {
                    !it.canUpdate(XodusDatabase.wrap(User::class.java, getAgileOwner().entity))
                }
        if(allEditable()) {
            fieldsForName.forEach { it.name = newName }
            projectFieldWithNullValueForName.forEach { it.emptyFieldText = newName }
        } else {
            // With no sync field both lookups are empty, allEditable is true and this branch is
            // never reached, so the !! holds here.
            val syncField = agile!!.sprintsSettings.sprintSyncField!!

            if (getEditableBundles(syncField).isEmpty()) {
                throw LocalizedForbiddenException("Sprint.can_rename_sprint", oldName)
            } else {
                throw LocalizedForbiddenException("Sprint.can_rename_sprint_try_new", oldName)
            }
        }
    }

    private fun getAgileOwner() = agile!!.owner!!.xdEntity

    /**
     * Reads the sync field prototype from the persisted agile, unlike the helpers that use
     * sprintsSettings; with no prototype it yields an empty query.
     */
    fun getFieldsForName(name: String): XdQuery<XdField> {
        val agile = xdEntity.agile
        return agile.sprintSyncField
            ?.let { prototype: XdCustomFieldPrototype -> getFields(prototype, agile.projects, name) }
            ?: XdField.emptyQuery()
    }

    /**
     * Returns project fields of the sync field whose empty-field text equals name, limited to
     * projects in this agile, and an empty list when no sync field is set.
     */
    fun getProjectFieldsWithNullValueForName(name: String): Iterable<ProjectCustomField> {
        val agile = agile!!
        val syncField = agile.sprintsSettings.sprintSyncField
        return syncField?.let {
            it.instances
                .filter { f -> f.emptyFieldText == name && agile.projects.contains(f.project) }
        } ?: listOf()
    }

    /**
     * Binds the ticket to this sprint, the logged-in user and the board query parameter, which is
     * null when there is no request or no such parameter.
     */
    private fun createEventSourceTicket(): String {
        val request = getGapRequest()
        val query = request?.getParameter(Board.QUERY_PARAM_NAME)
        return sprintListenerContainer.createEventSourceTicket(entity, loggedInUser, query)
    }

    val swimlanesOrder: Iterable<Long>
        @JsonIgnore get() = xdEntity.swimlanesOrder

    /**
     * Computed on every read, so each serialization creates a new ticket.
     */
    open val eventSourceTicket: String
        get() = createEventSourceTicket()

    companion object : KLogging() {
        // Null when the request has no eventSourceTicketId; otherwise returns the first of the
        // user's subscriptions for that agile whose id matches.
        fun getCurrentAgileSubscription(agile: TransientEntity): Subscription? = getTicketId()?.let {
            findSubscription(sprintListenerContainer.getAgileSubscriptions(agile, loggedInUser), it)
        }

        fun findSubscription(subscriptions: Collection<Subscription>, ticketId: String?): Subscription? =
            subscriptions.firstOrNull { it.id == ticketId }

        // Needs an active request; the !! throws when this is called outside one.
        private fun getTicketId(): String? = getGapRequest()!!.getParameter("eventSourceTicketId")
    }
}
