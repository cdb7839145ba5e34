/*
 * Declares the properties a sprint subscription exposes on top of the base live update
 * subscription.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.liveupdate.BaseSubscription

/**
 * Live update subscription to a sprint.
 */
interface Subscription : BaseSubscription {
  val sprint: TransientEntity
    get

  /**
   * Defaults to null unless an implementation overrides it.
   */
  val search: Iterable<Entity>?
    get() = null

  val hasSorting: Boolean

  var backlogSubscription: BacklogSubscription?
}
