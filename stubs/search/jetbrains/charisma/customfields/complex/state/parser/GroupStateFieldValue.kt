// Stand-in for the YouTrack tracker's search and commands: `#Resolved` and `#Unresolved`, the values of all resolved or unresolved states.
package jetbrains.charisma.customfields.complex.state.parser

import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.smartui.keyword.HostFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

class GroupStateFieldValue(name: String, resolved: Boolean, field: StateGroupField) : HostFieldValue<Boolean>(resolved, name, field)

/** The field of the state groups; it is only written through its alone values. */
class StateGroupField : HostField("state", AliasFlag.toMask(AliasFlag.PRESENTATION)) {
    private val values = listOf(GroupStateFieldValue("Resolved", true, this), GroupStateFieldValue("Unresolved", false, this))

    override fun findValues(name: String, projects: Collection<Entity>): List<IFieldValue<*>> = values.filter { it.name.equals(name, ignoreCase = true) }

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?) =
        (value as? GroupStateFieldValue)?.fieldValue == issue.toXd<XdIssue>().isResolved
}
