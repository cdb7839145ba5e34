/*
 * Serves the agile backlog tree as JSON; all of its behaviour comes from
 * SubscribingBacklogTreeResource.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile

@Produces("application/json")
open class AgileBacklogTreeResource(agile: Agile) : SubscribingBacklogTreeResource(agile), Resource<Entity>
