package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

// Sets up a freshly created board with its owner and a default sprint before running the caller's initializer
internal class XdAgileCompanionNewClosure(val initializer: Function1<XdAgile, Unit>) : Function1<XdAgile, Unit> {
    /**
     * Runs every setup step before the caller's initializer, so the initializer sees the default
     * sprint and can override these defaults.
     */
    override fun invoke(agile: XdAgile) {
        val loggedInUser = getLoggedInUserOrNull()
        // Without a logged-in user the owner stays unset.
        if (loggedInUser != null) {
            val user = loggedInUser.toXd<XdUser>()
            agile.owner = user
        }

        agile.isExplicit = true
        agile.disableSprints = false
        val defaultSprintName = AgileImpl.getDefaultSprintName()
        agile.newSprint(defaultSprintName)
        initializer(agile)
    }
}
