/*
 * Turns in-memory issue change events into live-update messages for agile boards and sprints,
 * writing each message as a DTO into the next slot of a ring-buffer transaction. handleEvent
 * branches on the event type. For link changes, getEventInfo sorts the changed member into one
 * kind, and the matching branch either emits remove-from-sprint or remove-from-agile messages or
 * records the old project, groups or users on the transaction. For changes to time-tracking fields
 * it emits a re-estimate message instead. The two add helpers attach whether the issue still
 * matches each board's backlog, and the agile cache is looked up from the service locator on every
 * read.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.xodus.lang.get
import jetbrains.youtrack.agile.common.persistence.AgileCache
import jetbrains.youtrack.agile.persistence.issueMatchesBacklog
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.ReEstimateDTO
import jetbrains.youtrack.agile.sprint.RemoveFromAgileDTO
import jetbrains.youtrack.agile.sprint.RemoveFromSprintDTO
import jetbrains.youtrack.agile.sprint.logic.FieldSprintLogicImpl
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EventHandler
import jetbrains.youtrack.event.persistent.EventProducerImpl.RingBufferTxn
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component
class SprintEventHandlerImpl : EventHandler {

    /**
     * Has no backing field: every read resolves the "agileCache" bean again and casts it, so a
     * missing or mistyped bean fails only when the property is first used.
     */
    private val agileCache: AgileCache
        get() = ServiceLocator.getBean("agileCache") as AgileCache

    /**
     * Returns false only after writing a re-estimate message. That path, like the two early
     * returns for link events, leaves the subtasks-only flag untouched; every other path clears it
     * before returning true.
     */
    override fun handleEvent(txn: RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean {
        val event = value.getSecond()

        when (value.getFirst()) {

            InMemoryEventType.MODIFY_LINK -> {
                val memberName = event.get("memberName") as? String
                // Changes to the transaction's subtask link member, and events with no member
                // name, stop here without clearing the subtasks-only flag.
                if (memberName == txn.getSubtask()) {
                    return true
                }
                if (memberName == null) {
                    return true
                }
                val (project, syncPrototypes, eventMember) = getEventInfo(issue, memberName, txn)
                val persistentEvent = event.asPersistentClass() as AbstractPersistentEventImpl
                // Boards already handled for a removed field value are collected here, so the
                // added-value pass below does not emit a second removal for the same board.
                val agilesWithRemovedFromSprints = mutableSetOf<Entity>()
                val xdIssue = issue.toXd<XdIssue>()

                when (eventMember) {
                    ConsideredEventMember.SPRINT -> {
                        // Only removed sprint links count, and sprints deleted in this transaction
                        // are skipped; each remaining sprint yields a removal message for the
                        // board that owns it.
                        persistentEvent.getRemovedLinks(event).filter {
                            it.type == "Sprint" && !EntityOperations.isRemoved(it)
                        }.forEach {
                            val xdSprint = it.toXd<XdSprint>()
                            addRemoveFromSprintDTO(txn, xdSprint.agile, xdSprint, xdIssue)
                        }
                    }

                    ConsideredEventMember.PROJECT -> {
                        persistentEvent.getRemovedLinks(event).filter { it.type == "Project" }.forEach {
                            // The old project id is stored on the transaction first. Boards
                            // implicit for the old project but not for the new one get a
                            // remove-from-agile message; for example, old boards {A, B} and new
                            // boards {B, C} leave only A.
                            txn.setOldProject(it.id)
                            val oldAgiles = agileCache.getImplicitAgiles(it)
                            val newAgiles = agileCache.getImplicitAgiles(project)

                            (oldAgiles - newAgiles).forEach { oldAgile ->
                                addRemoveFromAgileDTO(txn, oldAgile.toXd<XdAgile>(), xdIssue)
                            }
                        }
                    }

                    ConsideredEventMember.PERMITTED_GROUP -> {
                        persistentEvent.getRemovedLinks(event).filter { it.type == "UserGroup" }.forEach {
                            // The list is created lazily and filled with the ids of removed
                            // groups.
                            if (txn.getOldGroups() == null) {
                                txn.setOldGroups(ArrayList())
                            }
                            txn.getOldGroups()!!.add(it.id)
                        }
                        // An added group records no id but still creates the list, so after any
                        // group change the list is non-null, possibly empty.
                        persistentEvent.getAddedLinks(event).filter { it.type == "UserGroup" }.forEach {
                            if (txn.getOldGroups() == null) {
                                txn.setOldGroups(ArrayList())
                            }
                        }
                    }

                    // Same handling as for groups, using the permitted-user link and the
                    // transaction's old users list.
                    ConsideredEventMember.PERMITTED_USER -> {
                        persistentEvent.getRemovedLinks(event).filter { it.type == "User" }.forEach {
                            if (txn.getOldUsers() == null) {
                                txn.setOldUsers(ArrayList())
                            }
                            txn.getOldUsers()!!.add(it.id)
                        }
                        persistentEvent.getAddedLinks(event).filter { it.type == "User" }.forEach {
                            if (txn.getOldUsers() == null) {
                                txn.setOldUsers(ArrayList())
                            }
                        }
                    }

                    // The member is a custom field that the cache lists as synchronised with
                    // sprints for the issue's project.
                    ConsideredEventMember.SPRINT_CUSTOM_FIELD -> {
                        persistentEvent.getRemovedLinks(event).filter {
                            // Each removed field value that still exists is matched by its name to
                            // a sprint on each board tied to the prototype. Boards without a
                            // sprint of that name, and values whose name is not a string, are
                            // skipped.
                            DnqUtils.isTypeOf(it.type, "Field") && !EntityOperations.isRemoved(it)
                        }.forEach { field ->

                            syncPrototypes[memberName]?.let {
                                val agiles = it.agiles

                                for (agile in agiles) {
                                    val xdAgile = agile.toXd<XdAgile>()
                                    val xdSprint = xdAgile.findSprint(field["name"] as? String ?: continue) ?: continue
                                    addRemoveFromSprintDTO(txn, xdAgile, xdSprint, xdIssue)
                                    agilesWithRemovedFromSprints.add(agile)
                                }
                            }
                        }

                        // For added values, boards not handled above may still hold the issue in
                        // the sprint that getEmptyVersionSprintIgnoreQuery returns. This check
                        // runs only when a project exists and its field allows empty values.
                        persistentEvent.getAddedLinks(event).filter {
                            DnqUtils.isTypeOf(it.type, "Field")
                        }.forEach {

                            syncPrototypes[memberName]?.let {

                                project?.also { project ->
                                    val prototype = it.prototype
                                    // If there is no project custom field for this prototype, the
                                    // whole block is left through return@also.
                                    val projectCustomField =
                                        prototype.asPersistentClass<CustomFieldPrototypeImpl>()?.let { p ->
                                            p.getProjectCustomField(project, prototype)
                                        } ?: return@also

                                    // A missing canBeEmpty value defaults to false, which also
                                    // leaves the block.
                                    if (PrimitiveAssociationSemantics.get(
                                            projectCustomField, "canBeEmpty", Boolean::class.java, false
                                        ) != true
                                    ) {
                                        return@also
                                    }

                                    val agiles = it.agiles

                                    for (agile in agiles) {
                                        if (agilesWithRemovedFromSprints.contains(agile)) {
                                            continue
                                        }
                                        val xdAgile = agile.toXd<XdAgile>()
                                        FieldSprintLogicImpl(xdAgile, prototype.toXd<XdCustomFieldPrototype>())
                                            .getEmptyVersionSprintIgnoreQuery(issue.toXd<XdIssue>())?.also { sprint ->
                                                addRemoveFromSprintDTO(txn, xdAgile, sprint, xdIssue)
                                            }
                                    }
                                }
                            }
                        }
                    }

                    // Only the first added link is taken as the new parent; an event that only
                    // removes a parent emits nothing.
                    ConsideredEventMember.PARENT -> {
                        persistentEvent.getAddedLinks(event).firstOrNull()?.let { newParent ->
                            val agiles = agileCache.getAgilesWithoutCardSubtasks(newParent.getLink("project"))

                            for (agile in agiles) {
                                val xdAgile = agile.toXd<XdAgile>()
                                // If the new parent is a swimlane on this board, no removal is
                                // emitted for that board.
                                if (xdAgile.swimlaneSettingsLogic.isSwimlane(newParent.toXd())) {
                                    continue
                                }
                                // The issue is removed from every sprint of this board that
                                // contains the new parent.
                                xdAgile.sprintLogic.getIssueSprints(newParent.toXd<XdIssue>()).asIterable().forEach { sprint ->
                                    addRemoveFromSprintDTO(txn, xdAgile, sprint, xdIssue)
                                }
                            }
                        }
                    }

                    else -> {
                    }
                }
            }

            // Property changes matter only for fields the cache lists as time prototypes of the
            // issue's project; issues without a project fall through.
            InMemoryEventType.MODIFY_PROPERTY -> {
                val project = AssociationSemantics.getToOne(issue, "project")

                if (project != null) {
                    val timePrototypes = agileCache.getTimePrototypes(project)
                    timePrototypes[event.get("memberName")]?.let {
                        // The old value comes from the event and the new value is read from the
                        // issue. Period-typed fields are read in minutes; other types go through
                        // getValue.
                        val old = (event.asPersistentClass() as AbstractPersistentEventImpl)
                            .getOldPropertyValue(null, event) as Comparable<Any?>?
                        val prototype = it.prototype
                        val type = prototype.asPersistentClass<CustomFieldPrototypeImpl>().getType(prototype)
                        val new =
                            if (type is PeriodFieldType) type.getValueInMinutes(issue, prototype) else type.getValue(
                                issue, prototype
                            )
                        // A single re-estimate message carries the old and new values, the ids of
                        // all boards tied to the prototype, and the issue id.
                        txn.getNext().set(
                            ReEstimateDTO(
                                old,
                                new,
                                it.agiles.map { it.id }.toSet(),
                                issue.id
                            )
                        )
                        // Returning false here skips clearing the subtasks-only flag below.
                        return false
                    }
                }
            }

            else -> {
            }
        }
        // Reached by link events that passed the early checks, and by property or other events
        // that produced no re-estimate.
        txn.setSubtasksOnly(false)

        return true
    }

    /**
     * Returns the issue's project (null if unset), that project's sync prototypes keyed by field
     * name (empty when there is no project), and the kind of member.
     */
    private fun getEventInfo(issue: Entity, memberName: String, txn: RingBufferTxn): Triple<Entity?, Map<String, AgileCache.AgileCacheItem>, ConsideredEventMember> {
        val project = AssociationSemantics.getToOne(issue, "project")
        val syncPrototypes = project?.let { agileCache.getSyncPrototypes(it) } ?: emptyMap()
        val eventMember = when {
            // Order matters: a sync prototype name is checked before the fixed names, so a custom
            // field named like a built-in member is classified as SPRINT_CUSTOM_FIELD.
            syncPrototypes.containsKey(memberName) -> ConsideredEventMember.SPRINT_CUSTOM_FIELD
            memberName == "_sprints" -> ConsideredEventMember.SPRINT
            memberName == "permittedGroup" -> ConsideredEventMember.PERMITTED_GROUP
            memberName == "permittedUser" -> ConsideredEventMember.PERMITTED_USER
            memberName == "project" -> ConsideredEventMember.PROJECT
            // The parent link name is read from the transaction rather than fixed in code.
            memberName == txn.getParent() -> ConsideredEventMember.PARENT
            else -> ConsideredEventMember.OTHER
        }
        return Triple(project, syncPrototypes, eventMember)
    }

    private fun addRemoveFromSprintDTO(txn: RingBufferTxn, agile: XdAgile, sprint: XdSprint, issue: XdIssue) {
        // The backlog match is evaluated against the issue's current state and sent along with the
        // message.
        val matchesBacklog = agile.issueMatchesBacklog(issue)
        txn.getNext().set(RemoveFromSprintDTO(sprint.entityId, issue.entityId, matchesBacklog))
    }

    /**
     * Same pattern as the sprint helper, but the message names the board itself instead of a
     * sprint.
     */
    private fun addRemoveFromAgileDTO(txn: RingBufferTxn, agile: XdAgile, issue: XdIssue) {
        val matchesBacklog = agile.issueMatchesBacklog(issue)
        txn.getNext().set(RemoveFromAgileDTO(agile.entityId, issue.entityId, matchesBacklog))
    }

    override fun handleRemovedEvent(
        txn: RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData
    ) {
        // No handling of its own: removed events get the behaviour inherited from EventHandler.
        super.handleRemovedEvent(txn, event, data)
    }
}

