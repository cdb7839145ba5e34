/*
 * Entity base holding a sprint issue event type; eventType gives that type's id, or null when
 * unset.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.RestInternal

@RestInternal
abstract class TypedEvent(
    val event: SprintIssueEventType? = null
) : Entity() {
    open val eventType: String?
        get() = event?.id
}
