package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.entitystore.Entity

data class BacklogSubscriptionImpl(override val snapshotIssues: Map<Entity, Boolean>,
                                   override val projects: Set<Entity>,
                                   override val parent: Subscription,
                                   override val search: Iterable<Entity>?) : BacklogSubscription
