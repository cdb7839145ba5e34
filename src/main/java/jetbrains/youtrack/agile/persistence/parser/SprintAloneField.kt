/*
 * A single-valued query field for sprints that decides two things: whether a sprint value may be
 * used for a set of projects, and whether an issue belongs to that sprint. `acceptsFieldValue`
 * checks board access and project overlap. `matchesIssue` hands the real test to the board's
 * sprint logic. It marks the board on the context around that call so that a nested evaluation of
 * the same board returns false instead of re-entering.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.logic.XdSprintLogic
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty

open class SprintAloneField(name : String) : BaseSprintField(name) {
  override fun isMultivalue(): Boolean {
    return false
  }

  
  override fun acceptsFieldValue(context : IContext?, activity : IContext.Activity?, projects : kotlin.collections.Collection<Entity>?, value : IFieldValue<out Any?>) : Boolean {
    if (value !is SprintFieldValue) {
      return false
    }
    var sprint : XdSprint = value.getFieldValue()!!
    // A null or empty project collection skips the overlap test, so only READ access on the board
    // decides.
    return sprint.agile.isAccessible(Operation.READ) && (projects == null || projects.isEmpty() || sprint.agile.projects.intersect(projects.asQuery(XdProject)).isNotEmpty())
  }

  override fun matchesIssue(issue : Entity, value : IFieldValue<out Any?>, context : IContext, me : Entity?) : Boolean {
    if (value !is SprintFieldValue) {
      return false
    }
    var sprint : XdSprint = value.getFieldValue()!!
    var agile : XdAgile = sprint.agile
    // the board is already being evaluated higher up the stack
    if (!(agile.status.isValid) || context.isEncloseByIssueFolder(agile.entity)) {
      // Returns false both for a board whose status is not valid and for a board already marked on
      // the context.
      return false
    }
    // The push and pop must stay paired; a leftover mark would make every later check of this
    // board fail at the re-entry test above.
    context.pushEnclosingIssueFolder(agile.entity)
    var sprintLogic : XdSprintLogic = agile.sprintLogic
    val matchesIssue = sprintLogic.matchesIssue(sprint, issue.toXd<XdIssue>(), context)
    context.popEnclosingIssueFolder(agile.entity)
    return matchesIssue
  }
}
