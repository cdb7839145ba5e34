package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToManyLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType

val XdIssue.sprints: XdMutableQuery<XdSprint> by XdPropertyCachedProvider {
    XdManyToManyLink<XdIssue, XdSprint>(XdSprint::class.entityType, XdSprint::issues,
                                        "_sprints", "_issues",
                                        OnDeletePolicy.CLEAR,
                                        OnDeletePolicy.CLEAR,
                                        false)
}
