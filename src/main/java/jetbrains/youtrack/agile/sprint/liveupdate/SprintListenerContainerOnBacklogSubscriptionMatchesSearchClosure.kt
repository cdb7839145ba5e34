/*
 * Lazily formats a message with the persistent store location of the changed issue and of the
 * sprint reached through the subscription's parent.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity

internal class SprintListenerContainerOnBacklogSubscriptionMatchesSearchClosure(private val issue: TransientEntity, private val subscription: BacklogSubscription) : () -> String {
  override fun invoke(): String = "changed issue from: " + issue.store.getPersistentStore().getLocation() + ", sprint from: " + subscription.parent.sprint.store.getPersistentStore().getLocation() + " "
}
