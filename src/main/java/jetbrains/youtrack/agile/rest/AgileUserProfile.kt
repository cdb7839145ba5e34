/*
 * Exposes a stored agile user profile, held in `profile`, as a REST entity. Read-only properties
 * wrap the stored last board, visited sprints and owner with XodusDatabase.wrap, and the card
 * display settings are read and written through delegates. Every property except defaultAgile
 * dereferences `profile` with `!!`, so it must be set before any of them is read. updateFrom first
 * records incoming visited sprints on the stored profile and then copies the other properties.
 */
package jetbrains.youtrack.agile.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.gaprest.util.SingletonEntity
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

open class AgileUserProfile(@JsonIgnore var profile: jetbrains.youtrack.agile.profile.AgileUserProfile? = null) : SingletonEntity() {

    /**
     * Null when the stored profile has no last board; otherwise the same entity wrapped as an
     * Agile.
     */
    open val lastVisitedAgile: Agile? by readOnlyDelegate {
        profile!!.lastVisitedAgile?.let { XodusDatabase.wrap(Agile::class.java, it.entity) }
    }

    open val visitedSprints: Iterable<Sprint> by readOnlyDelegate(VisitedSprintsResource) {
        // The sequence maps lazily, so each sprint is wrapped only when the result is iterated.
        profile!!.visitedSprints.asSequence().map(AgileUserProfileVisitedSprintsClosure2x1).asIterable()
    }

    open val owner: User by readOnlyDelegate {
        XodusDatabase.wrap(User::class.java, profile!!.owner.entity)
    }

    var cardDetailLevel: Int by delegate { CardDetailLevelDelegate() }

    var tvMode: Boolean by delegate(AgileUserProfileTvModeClosure2)

    var extendedColorCoding: Boolean by delegate { ExtendedColorCodingDelegate() }

    var showTagsOnCards: Boolean by delegate(AgileUserProfileShowTagsOnCardsClosure2)

    var showCommentCount: Boolean by delegate { ShowCommentCountDelegate() }

    var additionalFieldsToShow: Int by delegate { AdditionalFieldsToShowDelegate() }

    open val defaultAgile: Agile?
        get() {
            val lastVisitedAgile = lastVisitedAgile
            // For example, if the last board exists but fails canAccess, the first board passing a
            // READ check is returned, or null if no board passes.
            return if (lastVisitedAgile != null && lastVisitedAgile.canAccess()) {
                this.lastVisitedAgile
            } else {
                // fall back to the first board the current user may read
                XdAgile.all().asIterable().find { it.isAccessible(Operation.READ) }?.let { XodusDatabase.wrap(Agile::class.java, it.entity) }
            }
        }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // Visited sprints are handled only when `that` provides this closure. Each one is resolved
        // through findSecured before it is added.
        if (that.provides(AgileUserProfileUpdateFromClosure)) {
            (
                    that as AgileUserProfile
                    ).visitedSprints.forEach {
                val sprint = it.findSecured()
                // The safe call skips recording when `profile` is null.
                profile?.addLastVisitedSprint(sprint.entity.toXd<XdSprint>())
            }
        }

        // The remaining properties are copied only after the visited sprints have been recorded.
        apply(this, that, AgileUserProfileUpdateFromClosure3)
        apply(this, that, AgileUserProfileUpdateFromClosure4)
        apply(this, that, AgileUserProfileUpdateFromClosure5)
        apply(this, that, AgileUserProfileUpdateFromClosure6)
        apply(this, that, AgileUserProfileUpdateFromClosure7)
        apply(this, that, AgileUserProfileUpdateFromClosure8)

    }
}
