/*
 * Records which sprint a profile last visited on a given board, as a child of
 * XdAgileUserProfile.visitedSprints. Each link is a per-instance delegate built through
 * provideDelegate and wrapped in an explicit property. A composite index over profile and agile
 * limits a profile to one record per board.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyChildrenToParentLink
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType
import kotlinx.dnq.xdLink1

open class XdAgileUserProfileSprint(entity: Entity) : XdEntity(entity) {

    /**
     * Child-to-parent link; its opposite end is the profile's visitedSprints collection.
     */
    private val profileDelegate = XdPropertyCachedProvider {
        XdManyChildrenToParentLink<XdAgileUserProfileSprint, XdAgileUserProfile>(
            XdAgileUserProfile::class.entityType,
            XdAgileUserProfile::visitedSprints,
            null
        )
    }.provideDelegate(this, XdAgileUserProfileSprint::profile)

    /**
     * Deleting the board deletes this record too, and the sprint link below cascades the same way.
     */
    private val agileDelegate = xdLink1<XdAgileUserProfileSprint, XdAgile>(XdAgile, onTargetDelete = OnDeletePolicy.CASCADE)
        .provideDelegate(this, XdAgileUserProfileSprint::agile)

    private val sprintDelegate = xdLink1<XdAgileUserProfileSprint, XdSprint>(XdSprint, onTargetDelete = OnDeletePolicy.CASCADE)
        .provideDelegate(this, XdAgileUserProfileSprint::sprint)

    var profile: XdAgileUserProfile
        get() = profileDelegate.getValue(this, XdAgileUserProfileSprint::profile)
        set(value) = profileDelegate.setValue(this, XdAgileUserProfileSprint::profile, value)

    var agile: XdAgile
        get() = agileDelegate.getValue(this, XdAgileUserProfileSprint::agile)
        set(value) = agileDelegate.setValue(this, XdAgileUserProfileSprint::agile, value)

    var sprint: XdSprint
        get() = sprintDelegate.getValue(this, XdAgileUserProfileSprint::sprint)
        set(value) = sprintDelegate.setValue(this, XdAgileUserProfileSprint::sprint, value)

    companion object : XdNaturalEntityType<XdAgileUserProfileSprint>("AgileUserProfileSprint", LegacyStoreContainer) {
        // This pair must be unique, so updating the visited sprint of a board means changing the
        // existing record rather than adding a second one.
        override val compositeIndices: List<List<KProperty1<XdAgileUserProfileSprint, *>>>
            get() = listOf(listOf(XdAgileUserProfileSprint::profile, XdAgileUserProfileSprint::agile))

        // The board is taken from the sprint, so both always match; profile is left for init or
        // the caller to set.
        fun new(sprint: XdSprint, init: XdAgileUserProfileSprint.() -> Unit = {}): XdAgileUserProfileSprint {
            return new {
                this.sprint = sprint
                this.agile = sprint.agile
                init()
            }
        }
    }
}
