/*
 * Profile held only in memory and owned by the guest user. It stores no visited sprints, boards or
 * collapsed columns, and the matching setters do nothing. The display settings are plain volatile
 * fields that keep their values only for the lifetime of this instance.
 */
package jetbrains.youtrack.agile.profile

import jetbrains.charisma.persistent.security
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

class InMemoryAgileUserProfile : AgileUserProfile {
    /**
     * Resolved again on each read rather than cached.
     */
    override val owner: XdUser
            get() = security.guest.toXd()

    override val visitedSprints: XdQuery<XdSprint>
            get() = XdSprint.emptyQuery()

    override val lastVisitedAgile: XdAgile? = null

    /**
     * Always null, whatever board is passed.
     */
    override fun getLastVisitedSprint(agile: XdAgile): Nothing? {
        return null
    }

    override fun addLastVisitedSprint(sprint: XdSprint) {
    }

    override val collapsedColumns: XdQuery<XdAgileColumn> = XdAgileColumn.emptyQuery()

    /**
     * Volatile, so a write made on one thread becomes visible to readers on other threads without
     * locking.
     */
    @Volatile
    override var detailLevel: Int = 1

    @Volatile
    override var isTVMode: Boolean = false

    @Volatile
    override var extendedColorCoding: Boolean = false

    @Volatile
    override var showTagsOnCards: Boolean = false

    @Volatile
    override var showCommentCount: Boolean = false

    @Volatile
    override var additionalFieldsToShow: Int = 0

    override fun setCollapsedColumn(column: XdAgileColumn, collapsed: Boolean) {
        // do nothing
    }
}
