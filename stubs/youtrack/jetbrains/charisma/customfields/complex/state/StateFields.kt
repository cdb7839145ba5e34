// Stand-in for the YouTrack tracker: the state field type (its resolved states make issues resolved).
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

/** A single state; setting a resolved state resolves the issue (now), an unresolved one reopens it. */
open class StateFieldType(name: String) : SingleBundleFieldType<XdState>(name) {
    override fun setValue(issue: Entity, prototype: Entity, value: Any?) {
        super.setValue(issue, prototype, value)
        val resolved = (value as? Entity)?.toXd<XdState>()?.isResolved == true
        val xdIssue = issue.toXd<XdIssue>()
        if (resolved && xdIssue.resolved == null) xdIssue.resolved = System.currentTimeMillis()
        if (!resolved) xdIssue.resolved = null
    }
}

val singleStateFieldType: StateFieldType get() = ServiceLocator.getBean("singleStateFieldType") as StateFieldType

/** A state of a state bundle (the stored entity type "StateBundleElement"). */
typealias StateBundleElement = XdState
