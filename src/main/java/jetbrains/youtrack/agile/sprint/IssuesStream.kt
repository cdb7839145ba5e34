/*
 * Moves a sprint's unresolved issues into a target sprint, optionally in slices. drop and take
 * return new streams that share source, target, user and permission map but hold a narrowed list.
 * move stops at the first failure, while moveSilently logs each failure and goes on.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import mu.KLogging

internal class IssuesStream(val source: Sprint,
                           val target: Sprint,
                           val user: TransientEntity = loggedInUser,
                           val permissionCache: MutableMap<String, Boolean> = mutableMapOf(),
                           val issues: Iterable<XdIssue> = source.unresolvedIssues().asSequence().toList()) {
  /**
   * For example, drop(20).take(10) over 35 issues yields issues 21 to 30.
   */
  fun drop(num: Int): IssuesStream {
    return IssuesStream(source, target, user, permissionCache, issues.drop(num))
  }

  fun take(num: Int): IssuesStream {
    return IssuesStream(source, target, user, permissionCache, issues.take(num))
  }

  fun move() {
    issues.forEach { move(it) }
  }

  fun moveSilently() {
    issues.forEach {
      try {
        move(it)
      } catch (e: Throwable) {
        logger.error(e) { "Problems moving issue to next sprint ${it.idReadable} to sprint ${target.name}" }
      }
    }
  }

  // Issues that may not change sprint on the target agile are skipped
  private fun move(item: XdIssue) {
    if (target.agile!!.xdEntity.canChangeIssueSprint(item)) {
      target.xdEntity.addIssue(item)
    }
  }

  companion object: KLogging()
}
