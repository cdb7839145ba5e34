// Stand-in for the YouTrack tracker: the state machines (workflows) that rule how a field's value may change.
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.entitystore.Entity

/** Bean "stateMachineProvider". */
interface StateMachineProvider {
    fun hasStateMachine(project: Entity, field: Entity?): Boolean
    fun getStateMachineName(project: Entity, field: Entity?): String?
    /** The event moving the issue's value of the field to [value], null when no event does. */
    fun getStateMachineEventToMove(issue: Entity?, field: Entity, value: Entity): String?
    fun getLocalizedState(issue: Entity, field: Entity): String?
    fun setValueWithStateMachine(issue: Entity, field: Entity, values: List<Entity?>)
}
