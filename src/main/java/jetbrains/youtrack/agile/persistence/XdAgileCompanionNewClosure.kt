package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

// Sets up a freshly created board with its owner and a default sprint before running the caller's initializer
internal class XdAgileCompanionNewClosure(val initializer: Function1<XdAgile, Unit>) : Function1<XdAgile, Unit> {
    override fun invoke(thiz: XdAgile) {
        val its = getLoggedInUserOrNull()
        if (its != null) {
            val user = its.toXd<XdUser>()
            thiz.owner = user
        }

        thiz.isExplicit = true
        thiz.disableSprints = false
        val defaultSprintName = AgileImpl.getDefaultSprintName()
        thiz.newSprint(defaultSprintName)
        initializer(thiz)
    }
}
