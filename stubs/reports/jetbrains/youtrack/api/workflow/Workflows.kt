// Stand-in for the YouTrack tracker: workflow API (how a workflow rule calls the methods of a workflow type, e.g. "WF_Agile", that a plug-in gives)
package jetbrains.youtrack.api.workflow

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import java.lang.reflect.Modifier

object Workflows {
    /** Calls the static [method] of the persistent class of the workflow type [type] with [args], in the current transaction. */
    fun call(type: String, method: String, vararg args: Any?): Any? =
        DnqUtils.getPersistentClassInstance(null, type).javaClass.methods
            .first { it.name == method && Modifier.isStatic(it.modifiers) && it.parameterCount == args.size }
            .invoke(null, *args)
}
