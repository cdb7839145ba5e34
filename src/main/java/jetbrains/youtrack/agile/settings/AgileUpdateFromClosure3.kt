/*
 * Requires an Agile to name at least one project and throws a bad-request error with a localized
 * message when the list is empty. Otherwise it resolves each project through findSecured, keeping
 * the original order.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.gaprest.db.util.findSecured

internal object AgileUpdateFromClosure3 : (Agile) -> List<Project> {
  override fun invoke(it: Agile): List<Project> {
    if (it.projects.isEmpty()) {
      throw BadRequestException(Localization.agileWithNoProjects())
    }

    return it.projects.map { it.findSecured() }
  }
}
