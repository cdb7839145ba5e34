/*
 * Holds a backlog subscription's state as a data class, so equality and hashing are derived from
 * all four constructor properties.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.entitystore.Entity

data class BacklogSubscriptionImpl(override val snapshotIssues: MutableMap<Entity, Boolean>,
                                   override val projects: MutableSet<Entity>,
                                   override val parent: Subscription,
                                   override val search: Iterable<Entity>?) : BacklogSubscription
