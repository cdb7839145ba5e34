/*
 * Creates draft swimlane issues for a board through its sprint's agile settings, then adds each
 * draft to that sprint's issues.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.persistence.getProjectsForIssueCreation
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.DraftSwimlaneResourceFactory

object BoardDraftSwimlaneResourceFactory : DraftSwimlaneResourceFactory<Board>() {

  override fun Board.createDraftSwimlane(): Issue {
    // Both the sprint and its agile must be set; if either is missing, this throws a
    // NullPointerException.
    val sprint = this.sprint!!
    val agile: Agile = sprint.agile!!
    return agile.createDraftSwimlane { agile.xdEntity.getProjectsForIssueCreation() }
  }

  override fun Board.postProcess(draft: Issue) {
    this.sprint!!.issues.add(draft)
  }
}
