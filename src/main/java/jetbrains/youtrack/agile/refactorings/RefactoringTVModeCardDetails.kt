/*
 * Migration that moves agile user profiles at the old extended detail level into TV mode with
 * detail level 1. RefactoringUtil.doUnit receives a lambda that changes at most chunkSize matching
 * profiles per call and returns how many it changed.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.charisma.refactoring.RefactoringUtil
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.take

class RefactoringTVModeCardDetails : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        val oldDetailLevelExtended = 3

        RefactoringUtil.doUnit("Updated %d agile user profiles", { chunkSize ->
            var processed = 0

            // Changed profiles no longer match the detailLevel filter, so a later chunk only sees
            // profiles not yet updated.
            XdAgileUserProfile.filter { it.detailLevel eq oldDetailLevelExtended }.take(chunkSize).asSequence().forEach {
                it.isTVMode = true
                it.detailLevel = 1
                processed++
            }

            // A count of zero means no profile matched this pass.
            processed
        }, getName())

        markApplied()
    }

    override fun getName(): String = "jetbrains.youtrack.agile.refactoring.RefactoringTVModeCardDetails"
}
