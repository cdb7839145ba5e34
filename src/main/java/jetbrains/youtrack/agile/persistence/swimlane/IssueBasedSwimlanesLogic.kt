/*
 * Implements agile board swimlanes in which a swimlane is an issue whose configured custom field
 * holds one of the configured value names, and another issue belongs to that swimlane by being its
 * subtask. The same membership test exists twice: swimlaneFilter checks issues in memory, and
 * getSwimlaneFilteringNode builds a query node for it. Row lookup, orphan filtering and moves
 * between rows all go through the subtask link. getSwimlaneIssue picks the parent,
 * addIssueToSwimlane creates the link and makeOrphan removes it. Linking needs LINK access, and
 * missing access ends in a ForbiddenException or a returned message.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.UnaryNot
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.containsIssue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.order.IssueBasedSwimlanesOrder
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.IssueBasedSwimlane
import jetbrains.youtrack.agile.sprint.row.IssueBasedSwimlanes
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.parent

import kotlinx.dnq.toXd
import kotlinx.dnq.query.None
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore

open class IssueBasedSwimlanesLogic(
    override val settings: XdIssueBasedSwimlaneSettings
) : SwimlaneSettingsLogic {
    /**
     * Built once per instance on first use, without synchronization. The value names are captured
     * at that moment, so later changes to settings.stringValues are not seen by this filter.
     */
    override val swimlaneFilter: (XdIssue) -> Boolean by lazy(LazyThreadSafetyMode.NONE) {
        newSwimlaneFilter()
    }

    private fun newSwimlaneFilter(): (XdIssue) -> Boolean {
        // Copying the names into a set makes each lookup constant time for every field value of
        // every issue tested.
        val swimlaneNames = settings.stringValues.toSet()
        return { issue: XdIssue ->
            settings.field.getValues(issue).any { it.name in swimlaneNames }
        }
    }

    /**
     * Returns without change when the field is not attached to the issue's project.
     */
    override fun makeTask(issue: XdIssue) {
        val field: XdProjectCustomField = settings.field.getProjectCustomField(issue.project) ?: return
        val cardType = settings.defaultCardType
        // Uses the default card type when the project's field accepts it. Otherwise it falls back
        // to an unused value, and if that is null no value is set.
        val task = if (cardType != null && field.canSetValueString(cardType)) {
            field.createValueFromString(cardType)
        } else {
            settings.getUnusedValue(issue.project)
        }

        task?.let { settings.field.setValues(issue, listOf(it)) }
    }

    override fun getMakeOrphanMessage(issue: XdIssue): String? {
        val customField = settings.field.getProjectCustomField(issue.project) ?: return null
        // Returns the permission message only when the user cannot link and the current parent is
        // a swimlane issue. In every other case it falls through to the used-values message.
        if (!issue.isAccessible(Operation.LINK)) {
            issue.parent?.takeIf { isSwimlane(it) }?.let {
                return localizer.localizedMsg("IssueBasedSwimlaneSettings.You_do_not_have_permission_to_update_issue_links_in_the_{0}_project", issue.project.name)
            }
        }
        return getUsedValuesMessage(customField, issue)
    }

    /**
     * The swimlane id is the local entity id of the qualifying parent. Issues without such a
     * parent get NO_SWIMLANE_ID.
     */
    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long =
        getSwimlaneIssue(issue, sprint)?.entityId?.localId ?: XdSwimlaneSettings.NO_SWIMLANE_ID

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        // Turns a local id produced by getSwimlaneId back into an issue.
        val parentIssue = getIssueById(swimlaneId)
        // Moving an issue to the swimlane it already belongs to does nothing and skips both
        // permission checks.
        if (parentIssue != issue.parent) {
            // The parent is checked first, so its message is the one shown when both issues lack
            // LINK access.
            if (!parentIssue.isAccessible(Operation.LINK)) {
                throw ForbiddenException(
                    localizer.localizedMsg(
                        "IssueBasedSwimlaneSettings.You_do_not_have_access_to_add_subtasks_to_issue_{0}",
                        parentIssue.idReadable
                    )
                )
            }
            if (!issue.isAccessible(Operation.LINK)) {
                throw ForbiddenException(
                    localizer.localizedMsg(
                        "IssueBasedSwimlaneSettings.You_do_not_have_access_to_add_issue_{0}_as_a_subtask",
                        issue.idReadable
                    )
                )
            }

            issueLinkTypeAux.subtask.toXd<XdIssueLinkPrototype>().link(parentIssue, issue)
        }
    }

    // Orphans are the issues that are not subtasks of any swimlane issue in the sprint
    override fun filterOrphans(issues: XdQuery<out XdIssue>, sprint: XdSprint): XdQuery<XdIssue> {
        val agile: XdAgile = sprint.agile

        // Swimlane issues are taken from the whole sprint, ignoring the board query.
        val swimlaneIssues = agile.sprintLogic.getIssuesIgnoreQuery(sprint).query(getSwimlaneFilteringNode())

        // Removes every issue reached through the subtask association from those swimlane issues.
        // What remains are the orphans.
        return issues.exclude(
            swimlaneIssues.flatMapDistinct(
                issueLinkTypeAux.subtask.toXd<XdIssueLinkPrototype>().sourceToTargetAssociationName,
                XdIssue
            )
        )
    }

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        issue.parent?.also {
            // The link is removed only when the parent is in this sprint. A parent outside the
            // sprint keeps its subtask.
            if (sprint.containsIssue(it)) {
                issueLinkTypeAux.subtask.toXd<XdIssueLinkPrototype>().unlink(it, issue)
            }
        }
    }

    private fun getIssueById(swimlaneId: Long): XdIssue {
        // Needs an open transient session on the current thread; without one the `!!` throws.
        val threadSession = transientEntityStore.threadSession!!

        // Combines the XdIssue entity type id with the local id to rebuild the full persistent id.
        val id = PersistentEntityId(persistentEntityStore.getEntityTypeId(XdIssue.entityType), swimlaneId)
        val entity = threadSession.getEntity(id)

        return entity.toXd()
    }

    override fun filterSwimlanes(issues: XdQuery<out XdIssue>, isSwimlane: Boolean): XdQuery<XdIssue> {
        val swimlaneFilteringNode = getSwimlaneFilteringNode()
        val filter: NodeBase = if (isSwimlane) {
            swimlaneFilteringNode
        } else {
            // Selects issues whose field holds none of the configured values.
            UnaryNot(swimlaneFilteringNode)
        }

        return issues.query(filter)
    }

    // Matches issues whose swimlane field holds any of the configured values
    fun getSwimlaneFilteringNode(): NodeBase {
        // The fold starts from None and ORs in one clause per value. For example, values "Epic"
        // and "Story" give Or(Or(None, Epic), Story). An empty value list leaves None, which
        // matches nothing.
        return settings.stringValues
            .fold<String, NodeBase>(None) { accNode, valueName ->
                val fieldName = settings.field.id
                // Each clause matches issues whose field link points to an XdField whose name
                // property equals the value.
                val links = LinksEqualDecorator(
                    fieldName,
                    PropertyEqual(XdField::name.getDBName(XdField::class.entityType), valueName),
                    XdField.entityType
                )
                Or(accNode, links)
            }
    }

    override fun isSwimlane(issue: XdIssue): Boolean {
        // Only values that are XdField instances are counted, keeping this in line with the name
        // test used by the query node.
        return settings.stringValues.intersect(
            settings.field.getValues(issue).mapNotNull { (it as? XdField)?.name }
        ).isNotEmpty()
    }

    override fun canCreateSwimlaneIssue() =
        true

    override fun canCreateSwimlaneIssueInProject(entity: XdProject): Boolean {
        // Returns false when the project lacks the field. Otherwise it returns true if the field
        // accepts at least one configured value.
        val field = settings.field.getProjectCustomField(entity) ?: return false
        return settings.stringValues.any {
            field.canSetValueString(it)
        }
    }

    override fun canCreateTaskInProject(project: XdProject): Boolean {
        // A task can be created when an unused value exists or the field may stay empty. A project
        // without the field also counts as true.
        return settings.getUnusedValue(project) != null ||
                settings.field.getProjectCustomField(project)?.canBeEmpty ?: true
    }

    override fun makeSwimlane(issue: XdIssue) {
        val stringValues = settings.stringValues
        val field = settings.field.getProjectCustomField(issue.project) ?: return
        // Every configured value that the project's field accepts is applied, in list order.
        stringValues.forEach { swimlaneValue ->
            if (field.canSetValueString(swimlaneValue))
                field.setValueString(issue, swimlaneValue)
        }
    }

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow {
        val parentIssue: XdIssue? = getSwimlaneIssue(issue, sprint)
        return if (parentIssue != null)
            IssueBasedSwimlane(parentIssue, sprint, taskFilter = null)
        else
            OrphanRow(sprint)
    }

    override fun asSwimlane(issue: XdIssue, sprint: XdSprint, taskFilter: Iterable<Entity>?): BoardRow? {
        if (isSwimlane(issue))
            return IssueBasedSwimlane(issue, sprint, taskFilter)
        // Issues that are not swimlanes fall back to the interface's default handling.
        return super.asSwimlane(issue, sprint, taskFilter)
    }

    override fun getSwimlanes(board: Board): BoardSwimlanes = IssueBasedSwimlanes(board)

    private fun getSwimlaneIssue(issue: XdIssue, sprint: XdSprint): XdIssue? {
        val parent = issue.parent
        val agile: XdAgile = sprint.agile

        // Only the direct parent is considered, and no grandparents are checked. It must pass
        // swimlaneFilter and belong to the sprint when the board query is ignored.
        return if (parent != null &&
            swimlaneFilter(parent) &&
            agile.sprintLogic.matchesIssueIgnoreQuery(sprint, parent)
        ) {
            parent
        } else {
            null
        }
    }

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> {
        return IssueBasedSwimlanesOrder(board)
    }

    /**
     * Delegates unchanged to the interface's default message.
     */
    override fun getUsedValuesMessage(field: XdProjectCustomField, issue: XdIssue): String? {
        return super.getUsedValuesMessage(field, issue)
    }
}
