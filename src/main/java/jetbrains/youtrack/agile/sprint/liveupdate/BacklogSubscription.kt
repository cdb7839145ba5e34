package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.entitystore.Entity

interface BacklogSubscription {
  val snapshotIssues: Map<Entity, Boolean>
  val projects: Set<Entity>
  val parent: Subscription
  val search: Iterable<Entity>?
}
