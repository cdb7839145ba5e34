// Stand-in for the YouTrack tracker's REST framework: shows the sprints of an issue as an issue field.
package jetbrains.charisma.service

import jetbrains.charisma.rest.IssueField
import jetbrains.exodus.entitystore.Entity

interface SprintFieldMarshaller {
    fun marshall(issue: Entity): IssueField?
}
