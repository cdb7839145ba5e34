/*
 * Builds the sprint field for an issue from the sprints it is explicitly assigned to, keeping only
 * those the sprint class lets the current viewer see.
 */
package jetbrains.youtrack.agile.rest.old

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.rest.IssueField
import jetbrains.charisma.rest.SprintField
import jetbrains.charisma.rest.SprintFieldValue
import jetbrains.charisma.service.SprintFieldMarshaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl
import org.springframework.stereotype.Component

@Component("sprintFieldMarshaller")
class SprintFieldMarshallerImpl : SprintFieldMarshaller {
    override fun marshall(issue: Entity): IssueField? {
        val mpsClass = issue.sprintClass()
        val sprints: Iterable<Entity> = SprintImpl.getIssueExplicitSprints(issue).filter { mpsClass.canViewSprint(it) }

        // Returns null instead of an empty field, so an issue whose sprints are all hidden or
        // absent carries no sprint field at all.
        return if (sprints.isEmpty())
            null
        else SprintField(sprints.map { SprintFieldValue(mpsClass.getSprintId(it), mpsClass.getName(it)) })
    }
}
