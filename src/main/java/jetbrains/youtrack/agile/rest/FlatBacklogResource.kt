/*
 * Serves a backlog as JSON by extending the subscribing backlog tree resource and supplying only
 * the step that builds the issue hierarchy. That step hands the ordered issues, user and context
 * to HierarchyNode.buildHierarchy with null as its last argument.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.Produces

import jetbrains.charisma.persistent.OrderedIssuesProvider
import jetbrains.charisma.persistent.issue.HierarchyNode
import jetbrains.charisma.persistent.issue.HierarchyResult
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile

@Produces("application/json")
public open class FlatBacklogResource : SubscribingBacklogTreeResource, Resource<Entity> {
    /**
     * The agile board is passed straight to the parent constructor; nothing else is stored here.
     */
    public constructor(agile: Agile) : super(agile)

    /**
     * The provider, user and context are forwarded unchanged.
     */
    public override fun buildHierarchy(provider: OrderedIssuesProvider<jetbrains.exodus.entitystore.Entity>, user: jetbrains.exodus.entitystore.Entity, context: Context): HierarchyResult {
        return HierarchyNode.buildHierarchy(provider, user, context, null)
    }
}
