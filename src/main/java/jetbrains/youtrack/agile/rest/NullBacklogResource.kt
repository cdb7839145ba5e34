/*
 * A backlog tree resource whose POST tree request ignores its input and returns null.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.POST
import javax.ws.rs.Produces

import jetbrains.charisma.persistent.issue.IssueNode

@Produces
open class NullBacklogResource : BacklogTreeResource {
    @POST
    override fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>? {
        return null
    }
}
