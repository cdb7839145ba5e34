/*
 * Declares the state of a backlog subscription, which is tied to a parent Subscription.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.entitystore.Entity

interface BacklogSubscription {
  val snapshotIssues: MutableMap<Entity, Boolean>
  val projects: MutableSet<Entity>
  val parent: Subscription
  val search: Iterable<Entity>?
}
