/*
 * Converts an XdSprint to a Sprint by wrapping the XdSprint's entity through XodusDatabase, for
 * use wherever a Function1 mapper is expected.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase

internal object AgileUserProfileVisitedSprintsClosure2x1 : Function1<XdSprint, Sprint> {
    override fun invoke(it: XdSprint): Sprint {
        return XodusDatabase.wrap(Sprint::class.java, it.entity)
    }
}
