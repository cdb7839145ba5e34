/*
 * Stores a custom issue order for one agile column and swimlane within a sprint, keeping it as a
 * blob that sortOrder reads back as long values. moveIssue rewrites that blob from the stored
 * order plus the column's current issues, and cloneTo copies the row's fields onto a new row for
 * another sprint.
 */
package jetbrains.youtrack.agile.persistence

import java.io.InputStream
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable
import jetbrains.youtrack.agile.sprint.persistent.OrderedLongIterable
import jetbrains.youtrack.agile.sprint.persistent.StateSortOrderImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.XdManyChildrenToParentLink
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

@Suppress("unused")
open class XdStateSortOrder(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<StateSortOrderImpl, XdStateSortOrder>()

    /**
     * The link is the child side of XdSprint.sortOrders, so each row sits in exactly one sprint's
     * sortOrders collection.
     */
    var sprint: XdSprint by XdPropertyCachedProvider {
        XdManyChildrenToParentLink<XdStateSortOrder, XdSprint>(XdSprint::class.entityType, XdSprint::sortOrders, null)
    }
    var swimlaneId: Long by xdLongProp()
    var state: XdAgileColumn by xdLink1(XdAgileColumn)
    var order: InputStream? by xdBlobProp()

    @Deprecated("it's not set anywehre")
    var feature: XdIssue? by xdLink0_1(XdIssue)

    /**
     * Each read wraps whatever blob order holds at that moment, so it reflects the latest
     * moveIssue or assignment.
     */
    val sortOrder: Iterable<Long> get() {
        return OrderedLongIterable(order)
    }

    fun cloneTo(target: XdSprint) {
        XdStateSortOrder.new {
            swimlaneId = this@XdStateSortOrder.swimlaneId
            state = this@XdStateSortOrder.state
            this.sprint = target
            order = this@XdStateSortOrder.order
        }
    }

    fun moveIssue(issue: XdIssue, prev: XdIssue?) {
        // Only entity local ids are stored, so the order is meaningful only with ids of this same
        // entity type; a null prev is passed through as a null id.
        this.order = OrderedIssuesIterable.move(issue.entityId.localId, prev?.entityId?.localId, sortOrder,
                asIterable(getUnsecuredSortedByIdIssues(this.sprint, this.state)).map { it.entityId.localId }, true)
    }
}
