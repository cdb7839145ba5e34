/*
 * Writes the date fixed at construction into each project version's release date. A null date is
 * written as null.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion

internal class SprintUpdateSprintFinishDateClosure(val date: Long?) : (XdProjectVersion) -> Unit {
    override fun invoke(it: XdProjectVersion) {
        it.releaseDate = date
    }
}
