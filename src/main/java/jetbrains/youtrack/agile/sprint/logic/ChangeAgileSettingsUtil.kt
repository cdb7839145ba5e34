/*
 * Keeps an agile board's sprints in step with the values of its sprint sync field, and queues
 * background jobs that move a board between sprint schemes. Most public methods do no work
 * themselves: they hand a closure, bound to the board owner and board entity, to
 * userActionJobContainer. The shared helpers do the actual work. createMissingSprints builds a
 * lower-cased set of allowed sprint names and creates any sprint that is missing.
 * processArchivedSprints then archives or restores sprints against that set.
 * addLinksFromSprintsToIssues turns matched issues into explicit sprint links. flush() follows
 * bulk changes so that later reads see them.
 */
package jetbrains.youtrack.agile.sprint.logic

import java.util.Queue

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.agile.common.persistence.AgileExt
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.dates.DateMath
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.parent

import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import mu.KLoggable
import mu.KLogger

import org.joda.time.DateTimeZone

@Suppress("DuplicatedCode")
object ChangeAgileSettingsUtil: KLoggable {

    /**
     * Fourteen days in milliseconds (14 × 86,400,000). It is the length of a new sprint, and the
     * offset used to back-date a sprint's start from a release date.
     */
    private val DEFAULT_SPRINT_DURATION = 1209600000L // two weeks

    override val logger = logger()

    /**
     * Does nothing when the board has no sync field; the set of allowed names returned by the
     * private overload is discarded here.
     */
    fun createMissingSprints(agile: XdAgile) {
        agile.sprintSyncField?.let { syncField ->
            createMissingSprints(agile, syncField)
        }
    }

    /**
     * The old field and query are captured in the closure, so the queued job can still read them
     * after the board settings have changed.
     */
    fun migrateAgileFromQueryToExplicitLink(agile: XdAgile, oldSyncField: XdCustomFieldPrototype?, oldQuery: String) {
        userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(agile.owner.entity, ChangeAgileSettingsUtilMigrateAgileFromQueryToExplicitLinkClosure(agile, oldSyncField, oldQuery), "Migrate agile to explicit query", agile.entity)
    }

    fun migrateAgileFromExplicitLinkToQuery(agile: XdAgile) {
        val container = userActionJobContainer
        // sprintSyncField is read at call time and captured, so the job uses the field as it was
        // when it was queued.
        container.getOrCreateSilentTransactionalJobOnBehalfOf(agile.owner.entity, ChangeAgileSettingsUtilMigrateAgileFromExplicitLinkToQueryClosure(agile, agile.sprintSyncField, container), "Migrate agile from explicit to query", agile.entity)
    }

    fun changeSprintSyncField(agile: XdAgile) {
        // No job is queued at all when the board has no sync field.
        agile.sprintSyncField?.let { syncField ->
            userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
                agile.owner.entity,
                {
                    processArchivedSprints(agile, syncField)
                },
                "Migrate agile from no sprint to query",
                agile.entity
            )
        }
    }

    /**
     * syncField must be non-null, because the !! throws otherwise. Missing sprints are created and
     * flushed first, so the newly created sprints are in agile.sprints and are not archived by the
     * loop below.
     */
    internal fun processArchivedSprints(agile: XdAgile, syncField: XdCustomFieldPrototype?) {
        val fieldValues = createMissingSprints(agile, syncField!!)
        flush()
        val sprints = agile.sprints
        sprints.asIterable().forEach { sprint ->
            val sprintLowerName = sprint.name.toLowerCase()
            // The match ignores case, so a sprint named "Sprint 1" stays active if the field has
            // the value "sprint 1". Sprints with no matching value are archived, archived sprints
            // that match again are restored, and all others are left as they are.
            if (!fieldValues.contains(sprintLowerName)) {
                sprint.archived = true
                logger.info(ChangeAgileSettingsUtilProcessArchivedSprintsClosure(sprint, agile))
            } else if (sprint.archived) {
                sprint.archived = false
                logger.info(ChangeAgileSettingsUtilProcessArchivedSprintsClosure2(sprint, agile))
            }
        }
        flush()
    }

    fun migrateAgileMigrateFromNoSprintToExplicitScheme(agile: XdAgile, query: String) {
        userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(agile.owner.entity, ChangeAgileSettingsUtilMigrateAgileMigrateFromNoSprintToExplicitSchemeClosure(agile, query), "Migrate agile to explicit query", agile.entity)
    }

    fun migrateAgileToNoSprintsImplicitScheme(agile: XdAgile) {
        val container = userActionJobContainer
        container.getOrCreateSilentTransactionalJobOnBehalfOf(
            agile.owner.entity,
            ChangeAgileSettingsUtilMigrateAgileToNoSprintsImplicitSchemeClosure(container, agile, agile.sprintLogic.currentSprint),
            "Migrating agile ${agile.name} from explicit scheme to no sprint scheme",
            agile.entity)
    }

    /**
     * Same closure arguments as the implicit variant above, but queued through
     * addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf instead of getOrCreate.
     */
    fun migrateAgileToNoSprintsExplicitScheme(agile: XdAgile) {
        val container = userActionJobContainer
        container.addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(
            agile.owner.entity,
            ChangeAgileSettingsUtilMigrateAgileToNoSprintsExplicitSchemeClosure(container, agile, agile.sprintLogic.currentSprint),
            "Migrating agile ${agile.name} from explicit scheme to no sprint scheme",
            agile.entity)
    }

    /**
     * This overload also passes the prototype and query into the closure, together with the
     * current sprint read at call time.
     */
    fun migrateAgileToNoSprintsExplicitScheme(
        agile: XdAgile,
        prototype: XdCustomFieldPrototype?,
        query: String
    ) {
        val container = userActionJobContainer
        container.getOrCreateSilentTransactionalJobOnBehalfOf(
                agile.owner.entity,
                ChangeAgileSettingsUtilMigrateAgileToNoSprintsExplicitSchemeClosure2(container, agile, agile.sprintLogic.currentSprint, prototype, query),
                "Migrating agile ${agile.name} from explicit scheme to no sprint scheme",
                agile.entity)
    }

    /**
     * A null sprint is a no-op. Every other sprint of the board is deleted, and the kept sprint is
     * reset to an undated, unarchived sprint with the default name.
     */
    internal fun removeAllSprintsExceptCurrent(sprint: XdSprint?) {
        sprint?.let {
            sprint.agile.sprints.exclude(sprint).asIterable().forEach { sprintToDelete ->
                sprintToDelete.delete()
            }
            sprint.start = null
            sprint.finish = null
            sprint.archived = false
            sprint.name = AgileImpl.getDefaultSprintName()
            flush()
        }
    }

    /**
     * Each call polls a single sprint and queues one job for it, handing the remaining queue, the
     * container and the callback to the closure. When poll returns null because the queue is
     * empty, only the callback runs, if one was given.
     */
    internal fun clearSprintLinks(container: UserActionJobContainer, agile: XdAgile, queue: Queue<XdSprint>, finishedCallback: Runnable?) {
        val sprint = queue.poll()
        if (sprint != null) {
            container.getOrCreateSilentTransactionalJobOnBehalfOf(agile.owner.entity, ChangeAgileSettingsUtilClearSprintLinksClosure(agile, sprint, queue, container, finishedCallback),"Migrate sprint from explicit query", sprint.entity)
        } else {
            finishedCallback?.run()
        }
    }

    private fun createMissingSprints(agile: XdAgile, syncField: XdCustomFieldPrototype): Iterable<String> {
        // Names are lower-cased so that both the existence check and the allowed set ignore case.
        val existingSprintNames = agile.sprints.asIterable().map { it.name.toLowerCase() }.toMutableSet()
        // Collects the distinct values of every bundle the field uses on this board. For single-
        // and multi-version fields, values for which either closure property is true are dropped.
        var fieldValues = AgileExt.getAllBundles(agile.entity, syncField.entity)
            .asQuery(XdFieldBundle)
            .flatMapDistinct(ChangeAgileSettingsUtilCreateMissingSprintsFieldsClosure)
            .run {
                if (syncField.type == singleVersionFieldType || syncField.type == multiVersionFieldType) {
                    query((ChangeAgileSettingsUtilCreateMissingSprintsClosure ne true) and (ChangeAgileSettingsUtilCreateMissingSprintsClosure2 ne true))
                } else {
                    this
                }
            }

        // LinkedHashSet keeps the allowed names in the order the field values are iterated.
        val allowedSprintNames = LinkedHashSet<String>()

        for (fieldValue in fieldValues) {
            val fieldValueLowerCase = fieldValue.name.toLowerCase()
            allowedSprintNames.add(fieldValueLowerCase)
            // add returns false for a name already seen, so only one sprint is made per name. For
            // example, values "Beta" and "beta" produce a single sprint.
            if (existingSprintNames.add(fieldValueLowerCase)) {
                createSprint(agile, fieldValue)
            }
        }

        // In every project field of this type that may be empty, the empty-value text (or "" when
        // it is null) also counts as an allowed sprint name. Its existence is checked with
        // findSprint rather than with existingSprintNames.
        for (pcf in AgileExt.getAllProjectField(agile.entity, syncField.entity).asQuery(XdBundleProjectCustomField)) {
            if (pcf.canBeEmpty) {
                val name = pcf.nullValueText ?: ""

                allowedSprintNames.add(name.toLowerCase())
                if (agile.findSprint(name) == null) {
                    agile.newSprint(name)
                }
            }
        }

        return allowedSprintNames
    }

    internal fun addLinksFromSprintsToIssues(agile: XdAgile, syncField: XdCustomFieldPrototype?, query: String) {
        // With a sync field, issues are matched by field value plus query; without one, they are
        // matched by the query alone.
        val querySprintLogic = if (syncField != null) {
            FieldSprintLogicImpl(agile, syncField, query)
        } else {
            QueryNoSprintsLogicImpl(agile, query)
        }

        val sprintLogic = ExplicitSprintLogicImpl(agile)

        // The names of all field values mapped to any board column; an issue must have one of
        // these to be linked.
        val columns = agile.columnSettings
            .flatMapDistinct(XdAgileColumn::fieldValues)
            .asIterable()
            .map { it.name }
            .toSet()

        val sprints = agile.sprints
            .query(XdSprint::archived ne true)
            .toList()

        // Only non-archived sprints are processed. Swimlane issues are always linked. Other issues
        // are linked only when their column value belongs to a column, and then their parent is
        // linked too if it matches the sprint ignoring the query.
        sprints.forEach { sprint ->
            for (issue in querySprintLogic.getIssues(sprint)) {
                if (agile.swimlaneSettingsLogic.isSwimlane(issue)) {
                    sprintLogic.addExplicitIssue(sprint, issue)
                } else {
                    // The safe cast yields null for values that are not XdField, so those issues
                    // are skipped.
                    val columnField = agile.statePrototype?.getValue(issue) as? XdField
                    if (columnField != null && columns.contains(columnField.name)) {
                        sprintLogic.addExplicitIssue(sprint, issue)
                        issue.parent
                            ?.takeIf { querySprintLogic.matchesIssueIgnoreQuery(sprint, it) }
                            ?.let { sprintLogic.addExplicitIssue(sprint, it) }
                    }
                }
            }
            // Flushing after each sprint writes the links one sprint at a time.
            flush()
        }
    }

    private fun createSprint(agile: XdAgile, field: XdField) {
        var sprint: XdSprint? = null

        try {
            val duration = DEFAULT_SPRINT_DURATION

            // Start is the beginning of today in UTC. Finish is the end of the day that holds
            // start + 14 days − 1 ms, so the sprint spans 14 calendar days.
            val start = DateMath.getDateStartInTimezone(System.currentTimeMillis(), DateTimeZone.UTC)
            val finish = DateMath.getDateFinishInTimezone(start + duration - 1L, DateTimeZone.UTC)

            sprint = XdSprint.new(agile, field.name, start, finish)
            // A version with a release date ends the sprint on that date and starts it 14 days
            // earlier. The start is clamped at 0, so it can never go negative.
            if (field is XdProjectVersion && field.releaseDate != null) {
                sprint.finish = field.releaseDate
                sprint.start = Math.max(0L, sprint.finish!! - duration)
            }
            logger.info("Sprint ${sprint.name} created for agile ${agile.name}")
        } catch (cve: ConstraintsValidationException) {
            sprint?.delete()
            logger.error("Failed to create sprint due to: ", cve)
        }

    }
}
