/*
 * Deletes agile data owned by the guest user: each agile user profile it owns, except the one set
 * as its agileProfile, and then every agile board it owns, before marking itself applied.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.charisma.service.userService
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd

class RefactoringCleanupGuestAgileProfiles : XdRefactoring() {

    override fun apply(meta: XdApplicationMetaData) {
        // Unlike checkGuest, this reads the guest directly, and the cast throws if toXd yields
        // anything other than XdUser.
        val guest = userService.guest.toXd() as XdUser
        val guestAgileProfile = guest.agileProfile

        for (profile in XdAgileUserProfile.filter { it.owner eq guest }.asSequence()) {
            // Sparing the referenced profile keeps guest.agileProfile from pointing at a deleted
            // entity; if that reference is null, every guest-owned profile is deleted.
            if (profile != guestAgileProfile) {
                profile.delete()
            }
        }
        for (agile in XdAgile.filter { it.owner eq guest }.asSequence()) {
            agile.delete()
        }
        markApplied()
    }

    override fun getName(): String = "jetbrains.youtrack.agile.refactoring.RefactoringCleanupGuestAgileProfiles"
}
