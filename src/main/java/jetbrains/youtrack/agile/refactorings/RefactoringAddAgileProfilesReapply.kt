/*
 * Gives each user who lacks an agile profile a new one, skipping the guest, then logs how many it
 * created and marks itself applied.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.charisma.service.userService
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import mu.KLogging

class RefactoringAddAgileProfilesReapply : XdRefactoring() {

    override fun getName(): String = "RefactoringAddAgileProfilesReapply2"

    override fun apply(meta: XdApplicationMetaData) {
        // If checkGuest yields null, the comparison below never matches, so every user without a
        // profile gets one.
        val guest = userService.checkGuest()?.toXd<XdUser>()
        var count = 0
        XdUser.filter { it.agileProfile eq null }.asSequence().forEach { user ->
            if (user != guest) {
                user.agileProfile = XdAgileUserProfile.new(user)
                count++
            }
        }
        // Logs only when at least one profile was created, so a run with nothing to do stays
        // silent.
        if (count > 0) {
            logger.info { "created $count agile user profiles" }
        }
        markApplied()
    }

    companion object : KLogging()
}
