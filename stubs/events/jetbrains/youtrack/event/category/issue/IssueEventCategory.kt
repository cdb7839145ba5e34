// Stand-in for the YouTrack tracker's events: a category of the events of issues.
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.gaprest.db.XodusDatabase

interface IssueEventCategory : EventCategory {
    override fun match(e: Event): Boolean = e.target?.type == getEntityType()

    override fun wrapTarget(target: Entity): Issue = XodusDatabase.wrap(Issue::class.java, target)

    override fun getEntityType(): String = "Issue"
}
