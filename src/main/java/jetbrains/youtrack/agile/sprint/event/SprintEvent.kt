/*
 * One board's share of a sprint-link change on an issue. It holds the sprint links added and
 * removed for that agile, which is also its secondary entity.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.rollback.NonPropertyEvent

class SprintEvent(pEvent: Entity, val agile: Entity?, val member: String) : NonPropertyEvent(pEvent) {

    var added: MutableList<Entity> = mutableListOf()
    var removed: MutableList<Entity> = mutableListOf()

    override fun getRemovedLinks(): Iterable<Entity> = removed
    override fun getAddedLinks(): Iterable<Entity> = added
    /**
     * For example, member "_sprints" and an agile with id X give "_sprints$X". With no agile the
     * result is "_sprints$".
     */
    override fun getMemberName(): String {
        return member + DELIMITER + (agile?.id ?: "")
    }
    override fun getSecondaryEntity(): Entity? = agile

    companion object {
        val DELIMITER = "$"
    }
}
