/*
 * Serves a backlog's issue tree over POST, either the full tree built from a query or the subtree
 * under one issue. When the tree loader reports a built hierarchy for a full tree, the result is
 * recorded on the agile's current subscription for live updates. The companion turns the built
 * nodes and their source iterable into a BacklogSubscriptionImpl. That object gets a map from each
 * issue to its match flag, the set of projects involved, and the source iterable, or null when
 * that source is empty.
 */
package jetbrains.youtrack.agile.rest

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.database.UniversalEmptyEntityIterable
import jetbrains.charisma.main.findSecuredByIdOrNull
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.charisma.persistent.issue.IssueTreeLoader
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.liveupdate.BacklogSubscription
import jetbrains.youtrack.agile.sprint.liveupdate.BacklogSubscriptionImpl
import jetbrains.youtrack.agile.sprint.liveupdate.Subscription
import jetbrains.youtrack.gaprest.filters.gapRequest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.POST

/**
 * The !! on agile.backlog throws at construction when the agile has no backlog.
 */
open class SubscribingBacklogTreeResource(val agile: Agile)
    : IssueTreeLoader(agile.backlog!!), BacklogTreeResource {

    // Only a full backlog tree (not a sub tree) is tracked for live updates
    override fun onHierarchyBuilt(result: ArrayList<IssueNode>, iterable: Iterable<Entity?>) {
        if (gapRequest?.getParameter("subTree") == null) {
            val currentSubscription = agile.currentSubscription
            currentSubscription?.let {
                val issuesMap = createMatchIssueMap(result)
                // This replaces any backlog subscription the current subscription already held;
                // with no current subscription nothing is recorded.
                it.backlogSubscription = createBacklogSubscription(agile, issuesMap, it, iterable, result)
            }
        }
    }

    @POST
    override fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>? {
        // A subTree id takes priority, and an id that resolves to no issue yields an empty list
        // rather than falling back to the query tree.
        val id = gapRequest?.getParameter("subTree")
        return id?.let {
            (Issue::class.java.findSecuredByIdOrNull(id) as Issue?)?.let {
                getSubTree(it)
            } ?: listOf()
        } ?: getIssuesTree(gapRequest?.getParameter("query"))
    }

    companion object {
        private fun getProjects(agile: Agile, result: List<IssueNode>): MutableSet<Entity> {
            val backlog = agile.backlog!!
            var queryProjects: Iterable<Entity> = backlog.mpsClass.getQueryProjects(backlog.entity)
            // When the backlog query names no projects, every project of the agile is used
            // instead.
            if (queryProjects.isEmpty()) {
                queryProjects = agile.projects.map { it.entity }
            }
            // The concurrent set is sized to the node count; node projects are added first, then
            // query projects, and duplicates collapse.
            val projects = Collections.newSetFromMap(ConcurrentHashMap<Entity, Boolean>(result.size))
            for (node in result) {
                AssociationSemantics.getToOne(node.issue, "project")?.let {
                    projects.add(it)
                }
            }
            projects.addAll(queryProjects)
            return projects
        }

        // Returns null when the iterable is backed by an empty source
        private fun adjustIterable(iterable: Iterable<Entity?>): Iterable<Entity>? {
            val entityIterableBase = iterable.unwrap()
            @Suppress("UNCHECKED_CAST")
            return if (entityIterableBase != null && (entityIterableBase.source === EntityIterableBase.EMPTY || entityIterableBase.source === UniversalEmptyEntityIterable.INSTANCE)) {
                null
            } else {
                iterable as Iterable<Entity>
            }
        }

        private fun Iterable<Entity?>.unwrap(): EntityIterableBase? = when (this) {
            is TreeKeepingEntityIterable -> {
                // The wrapped iterable must be instantiated before its instance is read.
                instantiate()
                instance
            }
            is EntityIterableBase -> this
            else -> null
        }

        private fun createMatchIssueMap(nodes: ArrayList<IssueNode>): ConcurrentHashMap<Entity, Boolean> {
            val map = ConcurrentHashMap<Entity, Boolean>(nodes.size)
            // Nodes without an issue are skipped; if one issue appears in two nodes with matches
            // true then false, the map keeps false.
            nodes.forEach { node ->
                node.issue?.let { map.put(it, node.matches) }
            }
            return map
        }

        fun createBacklogSubscription(agile: Agile,
                                      issueMap: ConcurrentHashMap<Entity, Boolean>,
                                      subscription: Subscription,
                                      iterable: Iterable<Entity?>,
                                      result: List<IssueNode>): BacklogSubscription {
            return BacklogSubscriptionImpl(issueMap, getProjects(agile, result), subscription, adjustIterable(iterable))
        }
    }
}
