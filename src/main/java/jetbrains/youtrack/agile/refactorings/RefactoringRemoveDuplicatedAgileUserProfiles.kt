/*
 * Deletes agile user profiles that no user references as its agile profile, working in batches,
 * then records the refactoring as applied.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.mapDistinct

class RefactoringRemoveDuplicatedAgileUserProfiles : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        // Profiles referenced by any user form the exclusion set, so only unlinked profiles are
        // deleted.
        XdAgileUserProfile.all()
                .exclude(XdUser.all().mapDistinct(XdUser::agileProfile))
                .processInBatchesReducingSequence("Processed %d agile user profiles", { it.delete() })

        // Reached only if the batch deletion above finishes without throwing.
        markApplied()
    }
}
