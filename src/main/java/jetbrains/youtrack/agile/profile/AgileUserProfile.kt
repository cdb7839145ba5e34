/*
 * Per-user agile board settings: display options such as detail level, TV mode and card contents,
 * plus collapsed columns and the record of visited sprints and boards.
 */
package jetbrains.youtrack.agile.profile

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery

interface AgileUserProfile {
    val owner: XdUser
    var detailLevel: Int
    var isTVMode: Boolean

    var extendedColorCoding: Boolean

    var showTagsOnCards: Boolean
    var showCommentCount: Boolean
    var additionalFieldsToShow: Int
    val collapsedColumns: XdQuery<XdAgileColumn>

    val visitedSprints: XdQuery<XdSprint>
    val lastVisitedAgile: XdAgile?

    fun setCollapsedColumn(column: XdAgileColumn, collapsed: Boolean)
    /**
     * Returns the sprint last visited on the given board, or null.
     */
    fun getLastVisitedSprint(agile: XdAgile) : XdSprint?
    fun addLastVisitedSprint(sprint: XdSprint)
}
