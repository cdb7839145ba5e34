// Stand-in for the YouTrack tracker: the predefined issue link types.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

val issueLinkTypeAux = IssueLinkTypeAux()

class IssueLinkTypeAux {
    /** The "Subtask" link type: the parent is its source ("parent for"), the subtask its target ("subtask of"). */
    val subtask: Entity
        get() = (XdIssueLinkPrototype.all().asSequence().firstOrNull { it.name == "Subtask" } ?: XdIssueLinkPrototype.new {
            name = "Subtask"
            sourceToTargetAssociationName = "parent for"
            targetToSourceAssociationName = "subtask of"
        }).entity
}
