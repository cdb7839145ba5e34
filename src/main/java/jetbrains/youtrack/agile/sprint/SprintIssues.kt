/*
 * Exposes a sprint's issues as a database-backed collection of Issue. Reads are recomputed from
 * the agile board's sprint logic, not from a stored link. Add and remove first ask the agile
 * whether the issue's sprint may change, then link or unlink it. Clear runs that check for every
 * current issue, then drops the whole association named by name and oppositeName.
 */
package jetbrains.youtrack.agile.sprint

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.removeIssueWithoutSwimlanes
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.persistent.XdIssue
import kotlin.reflect.KClass

class SprintIssues(_source: Sprint, val name: String, val oppositeName: String, entityType: KClass<out Issue>) : DatabaseEntities<Issue> {
    override val entityType: KClass<out Issue> = entityType
    private val source: XdSprint = _source.xdEntity
    override val queryEngine: QueryEngine = LegacyStoreContainer.store.queryEngine
    override fun wrapTarget(type: KClass<out Issue>, entity: Entity): Issue = entity.asIssue
    /**
     * Evaluated on each access, so callers always see the issues the sprint logic selects at that
     * moment.
     */
    override val iterable: Iterable<Entity>
        get() {
            val agile = source.agile
            val sprintLogic = agile.sprintLogic
            return sprintLogic.getIssues(source).entityIterable
        }

    override fun add(element: Issue): Boolean {
        // Adding an issue already in the sprint skips the check and the link; true is still
        // returned.
        if (!contains(element)) {
            val issue: XdIssue = element.xdEntity
            source.agile.assertCanChangeIssueSprint(issue)
            source.addIssue(issue)
        }
        return true
    }

    override fun remove(element: Issue): Boolean {
        // Removing an absent issue is a no-op that still returns true.
        if (contains(element)) {
            source.agile.assertCanChangeIssueSprint(element.xdEntity)
            source.removeIssueWithoutSwimlanes(element.xdEntity)
        }
        return true
    }

    override fun clear() {
        // Every check runs before the association is cleared, so a failing check comes before any
        // link is dropped.
        forEach {
            source.agile.assertCanChangeIssueSprint(it.xdEntity)
        }
        UndirectedAssociationSemantics.clearOneToMany(source.entity, name, oppositeName)
    }
}
