// Stand-in for the YouTrack tracker: workflow API (the host's state-machine provider: no workflow scripts run here)
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.entitystore.Entity

/** The stand-in host runs no workflow scripts, so no field is governed by a state machine. */
class NoStateMachineProvider : StateMachineProvider {
    override fun hasStateMachine(project: Entity, field: Entity?) = false
    override fun getStateMachineName(project: Entity, field: Entity?): String? = null
    override fun getStateMachineEventToMove(issue: Entity?, field: Entity, value: Entity): String? = null
    override fun getLocalizedState(issue: Entity, field: Entity): String? = null
    override fun setValueWithStateMachine(issue: Entity, field: Entity, values: List<Entity?>) =
        throw IllegalStateException("No state machine is attached to this field")
}
