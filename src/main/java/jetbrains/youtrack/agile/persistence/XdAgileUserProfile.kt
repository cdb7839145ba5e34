/*
 * Stores each user's agile board preferences in a profile entity tied one-to-one to an XdUser. The
 * user.agileProfile extension and the profile's owner are the two ends of the same link. New
 * profiles start with default settings, and visitedSprints keeps XdAgileUserProfileSprint children
 * that remember the sprint last opened on each board.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdOneToOneRequiredLink
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/**
 * Builds the user-side end of the one-to-one link lazily and caches it, naming owner as the
 * opposite end and passing FAIL for both delete policies.
 */
private val agileProfileDelegate = XdPropertyCachedProvider {
    XdOneToOneRequiredLink<XdUser, XdAgileUserProfile>(
        XdAgileUserProfile::class.entityType,
        XdAgileUserProfile::owner,
        null,
        null,
        OnDeletePolicy.FAIL,
        OnDeletePolicy.FAIL
    )
}.provideDelegate(null, XdUser::agileProfile)

/**
 * Every user shares the one delegate above, so reading or writing here goes through the same link
 * that owner uses.
 */
var XdUser.agileProfile: XdAgileUserProfile
    get() = agileProfileDelegate.getValue(this, XdUser::agileProfile)
    set(value) = agileProfileDelegate.setValue(this, XdUser::agileProfile, value)

open class XdAgileUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAgileUserProfile>("AgileUserProfile", LegacyStoreContainer) {
        const val CARD_SIZE_S = 0
        const val CARD_SIZE_M = 1
        const val CARD_SIZE_L = 2
        const val CARD_SIZE_XL = 3
        /**
         * The owner is set before init runs, so the init block can already read it.
         */
        fun new(user: XdUser, init: XdAgileUserProfile.() -> Unit = {}): XdAgileUserProfile {
            return new {
                this.owner = user
                init()
            }
        }
    }

    // Runs when the entity is created; detailLevel is a required property, so it has to get a
    // value here (1) before the entity is saved.
    override fun constructor() {
        super.constructor()
        this.detailLevel = 1
        this.hideCreateSwimlaneSuggest = false
    }

    // The profile is removed together with its user
    var owner: XdUser by xdLink1(XdUser::agileProfile, onTargetDelete = OnDeletePolicy.CASCADE)
    // The parent end of these children is XdAgileUserProfileSprint.profile, reached through
    // XdAgileUserProfileVisitedSprintsClosure2.
    val visitedSprints by xdChildren0_N<XdAgileUserProfile, XdAgileUserProfileSprint>(XdAgileUserProfileVisitedSprintsClosure2)
    // If the board is deleted, this is set to null rather than blocking the delete.
    var lastVisitedAgile: XdAgile? by xdLink0_1(XdAgile, onTargetDelete = OnDeletePolicy.CLEAR)
    val collapsedColumns by xdLink0_N(XdAgileColumn, onTargetDelete = OnDeletePolicy.CLEAR)
    var detailLevel: Int by xdRequiredIntProp()
    var isTVMode by xdBooleanProp()
    var hideCreateSwimlaneSuggest by xdBooleanProp()
    var hideInvisibleIssuesWarning by xdBooleanProp()
    var extendedColorCoding by xdBooleanProp()
    var showTagsOnCards by xdBooleanProp()
    var showCommentCount by xdBooleanProp()
    var additionalFieldsToShow by xdIntProp()

    // Returns null when no record matches the board; the composite index on profile and agile
    // keeps at most one match.
    fun getLastVisitedSprint(agile: XdAgile): XdSprint? {
        return visitedSprints.filter { it.agile eq agile }.firstOrNull()?.sprint
    }
}
