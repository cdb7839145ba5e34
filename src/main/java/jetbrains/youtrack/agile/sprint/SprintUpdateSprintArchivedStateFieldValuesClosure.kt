/*
 * Copies the archived flag fixed at construction onto each project version it is applied to, so
 * one instance can update many versions.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion

internal class SprintUpdateSprintArchivedStateFieldValuesClosure : (XdProjectVersion) -> (Unit) {
    val archived: Boolean

    constructor(archived: Boolean) {
        this.archived = archived
    }


    override fun invoke(it: XdProjectVersion) {
        it.archived = archived
    }
}
