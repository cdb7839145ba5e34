/*
 * Maps a sprint of an agile board onto the entity store and links it to issues through one
 * many-to-many link declared from both ends. The issue-side extension and the sprint's issues
 * property name each other and swap the db names "_sprints" and "_issues", so both describe the
 * same link. CLEAR on either side means deleting a sprint or an issue only drops the link. Real
 * times, scheduling state and interval changes are delegated to the legacy type returned by
 * getMpsType. New sprints are built by the SprintImpl constructor before wrapping, and access
 * checks go to the owning board.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToManyLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.persistent.OrderedLongIterable
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.toXd

/**
 * XdPropertyCachedProvider builds the link object on first read and reuses it afterwards.
 */
val XdIssue.sprints: XdMutableQuery<XdSprint> by XdPropertyCachedProvider {
    XdManyToManyLink<XdIssue, XdSprint>(XdSprint::class.entityType, XdSprint::issues,
                                        "_sprints", "_issues",
                                        OnDeletePolicy.CLEAR,
                                        OnDeletePolicy.CLEAR,
                                        false)
}

/**
 * Represent a sprint of agile board.
 */
class XdSprint(entity: Entity) : XdEntity(entity) {
    val agile: XdAgile by xdParent<XdSprint, XdAgile>(XdAgile::sprints)
    /**
     * Stored under the db name "versionName", so raw entity queries must use that name rather than
     * "name".
     */
    var name by xdRequiredStringProp<XdSprint>(dbName = "versionName")
    var goal by xdStringProp<XdSprint>()
    /**
     * Both start and finish may be null, for a sprint without dates.
     */
    var start by xdNullableLongProp<XdSprint>()
    var finish by xdNullableLongProp<XdSprint>()
    var archived by xdBooleanProp<XdSprint>()
    var obsolete by xdBooleanProp<XdSprint>()

    val swimlaneSettings by xdChildren0_N(XdUserSwimlaneSettings::sprint)

    //blob containing order of swimlanes identifiers
    internal var swimlanesSortOrder by xdBlobProp<XdSprint>()

    val issues by xdLink0_N<XdSprint, XdIssue>(XdIssue::sprints,
            dbPropertyName = "_issues",
            dbOppositePropertyName = "_sprints",
            onDelete = OnDeletePolicy.CLEAR,
            onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Each read wraps the current blob in a new OrderedLongIterable, so later changes to the blob
     * show up on the next read.
     */
    val swimlanesOrder: Iterable<Long>
        get() = OrderedLongIterable(swimlanesSortOrder)

    val sortOrders by xdChildren0_N(XdStateSortOrder::sprint)

    val realTimeStart: Long?
        get() = getMpsType(this).getRealStartTime(entity)

    val realTimeFinish: Long?
        get() = getMpsType(this).getRealFinishTime(entity)

    /**
     * return compound sort order by [column] and [swimlaneId]
     * if [swimlaneId] == null returns order w/o swimlane
     */
    fun getSortOrder(column: XdAgileColumn, swimlaneId: Long?): XdStateSortOrder? {
        // A null swimlaneId is matched as 0L, so the order without a swimlane is the row stored
        // with swimlaneId 0; if several rows match, the first one found is returned.
        return sortOrders.query(XdStateSortOrder::state eq column and (XdStateSortOrder::swimlaneId eq (swimlaneId ?: 0L))).firstOrNull()
    }

    /**
     * Both bounds are handed to the legacy type unchanged, with no check here that start comes
     * before finish.
     */
    fun setInterval(start: Long, finish: Long) = getMpsType(this).setSprintInterval(start, finish, entity)

    /**
     * The default user is the logged-in user, and the owning board decides the permission, not the
     * sprint.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean = agile.isAccessible(operation, user)

    val isUnscheduled: Boolean
        get() = getMpsType(this).isUnscheduled(entity)

    companion object : XdLegacyEntityType<SprintImpl, XdSprint>() {
        // init runs only after the legacy constructor has created the entity, so it can set fields
        // such as goal on the new sprint.
        fun new(agile: XdAgile, name: String, start: Long? = null, finish: Long? = null, init: (XdSprint.() -> Unit)? = null): XdSprint {
            return SprintImpl.constructor(agile.entity, name, start, finish).toXd<XdSprint>().also { init?.invoke(it) }
        }
    }
}
