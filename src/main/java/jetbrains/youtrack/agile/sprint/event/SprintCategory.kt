/*
 * Ties sprint-link changes on issues into the event system. `match` picks issue events whose
 * member starts with "_sprints"; proxies and adapters wrap them for display. `getField` resolves
 * the board's filter field from the root event.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.parser.findBoardFilterField
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.category.issue.IssueEventCategory
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("sprintCategory")
class SprintCategory : RendererProvidingCategory("SPRINT", SprintEventRenderer()), IssueEventCategory {
    /**
     * `SprintEvent.getMemberName` returns "_sprints$" plus the agile id, so the prefix check
     * accepts every split event.
     */
    override fun match(e: Event) = super<IssueEventCategory>.match(e) && e.memberName?.startsWith("_sprints") == true

    override fun createProxyEvent(e: Event) = SprintProxyEvent(e, this)

    override fun createAdapter(e: Event) = SprintEventAdapter(e)

    // only the root event of the parent chain is checked for the agile
    override fun getField(event: Event): IField? =
        generateSequence<Event>(event) { it.parent }
            .last()
            .let { (it as? SprintEvent)?.agile }
            ?.let { findBoardFilterField(it.toXd<XdAgile>()) }

    /**
     * Linked entities are sprints, wrapped through the Xodus database.
     */
    override fun wrapLink(linkedEntity: Entity): Sprint = XodusDatabase.wrap(Sprint::class.java, linkedEntity)
    /**
     * Target and entity type use `IssueEventCategory`'s versions, so the target is an issue.
     */
    override fun wrapTarget(target: Entity): Issue = super<IssueEventCategory>.wrapTarget(target)
    override fun getEntityType(): String = super<IssueEventCategory>.getEntityType()
}
