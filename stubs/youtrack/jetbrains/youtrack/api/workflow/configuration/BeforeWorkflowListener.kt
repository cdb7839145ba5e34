// Stand-in for the YouTrack tracker: beans told about a changed issue before the workflows run on it.
package jetbrains.youtrack.api.workflow.configuration

import jetbrains.exodus.entitystore.Entity

interface BeforeWorkflowListener {
    fun onBeforeWorkflowExecuted(issue: Entity)
}
