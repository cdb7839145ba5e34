/*
 * Board cell variant of the draft issues resource: each element resource applies a draft as the
 * base class does, flushes, and then attaches the draft to this cell again when its project
 * changed.
 */
package jetbrains.youtrack.agile.sprint.cell

import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.issue.IssueDraftElementResource
import jetbrains.charisma.persistent.issue.IssuesDraftResource
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity

@RestInternal
class DraftUpdateResource(val cell: BoardCell) : IssuesDraftResource() {
    override fun getElementResource(element: DatabaseEntity): Any {
        return object : IssueDraftElementResource(element, this) {
            override fun doApply(entity: DatabaseEntity): DatabaseEntity {
                val result = super.doApply(entity)
                val entity = result.entity
                // Computed before the flush below, and only for an entity that is not new and has
                // pending changes on its project field.
                val projectChanged = !EntityOperations.isNew(entity) && EntityOperations.hasChanges(entity, "project")
                flush()
                if (projectChanged) {
                    // Goes through the factory's attach step, so a failure to add the draft to the
                    // cell is only logged and the result is still returned.
                    DraftIssueResourceFactory.putIssueToCell(cell, result as Issue)
                }
                return result
            }
        }
    }
}
