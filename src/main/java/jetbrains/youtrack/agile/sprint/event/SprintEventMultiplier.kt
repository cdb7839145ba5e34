/*
 * Splits one persistent "_sprints" change event into one `SprintEvent` per board. Each added or
 * removed sprint link is grouped under its board's event.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.rollback.CategorizableEvent
import jetbrains.youtrack.event.rollback.EventMultiplier
import jetbrains.youtrack.event.rollback.NonPropertyEvent
import org.springframework.stereotype.Service

@Service
class SprintEventMultiplier : EventMultiplier {
    override fun getMatchedMember(): String {
        return "_sprints"
    }

    override fun multiply(pEvent: Entity): Iterable<CategorizableEvent> {
        return split(pEvent)
    }

    /**
     * For example, removing sprint A1 and adding A2 (board A) and B1 (board B) gives two events: A
     * with removed [A1] and added [A2], and B with added [B1]. Events are returned sorted by
     * agile, descending.
     */
    private fun split(pEvent: Entity): Iterable<CategorizableEvent> {
        val result: MutableMap<Entity, SprintEvent> = mutableMapOf()
        val event = NonPropertyEvent(pEvent)

        for (link in event.removedLinks) {
            findBySprint(result, pEvent, link).removed.add(link)
        }

        for (link in event.addedLinks) {
            findBySprint(result, pEvent, link).added.add(link)
        }

        return result.values.sortedByDescending { it.agile }
    }

    /**
     * A sprint without an "agile" link stops the split with a `RuntimeException`. Repeated sprints
     * of one board reuse the same event.
     */
    private fun findBySprint(result: MutableMap<Entity, SprintEvent>, pEvent: Entity, sprint: Entity): SprintEvent =
        (sprint.getLink("agile") ?: throw RuntimeException("Incorrect sprint")).let { agile ->
            result.getOrPut(agile) {
                // `matchedMember` is "_sprints", the prefix `SprintCategory.match` checks for.
                SprintEvent(pEvent, agile, matchedMember)
            }
        }
}
