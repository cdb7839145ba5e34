package jetbrains.youtrack.agile.refactorings

import jetbrains.youtrack.agile.persistence.XdInaccessibleAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence

class RefactoringCreateAgileUserProfilesForSuperUsers : XdRefactoring() {

    override fun apply(meta: XdApplicationMetaData) {
        val superUsers = XdSuperUser.all().asSequence()
        for (xdSuperUser in superUsers) {
            try {
                // we have to remove agile profile of super user if exists
                // in order to have it set to "inaccessible"
                (xdSuperUser as XdUser).agileProfile.delete()
            } catch (ex: Exception) {
                // user does not have profile yet - normal case
            }
            XdInaccessibleAgileUserProfile.new(xdSuperUser)
        }
        markApplied()
    }
}
