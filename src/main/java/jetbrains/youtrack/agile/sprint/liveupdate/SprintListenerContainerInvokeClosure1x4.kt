/*
 * Lazily formats a completion message with the txn and handle entries, read from the given timings
 * only when invoked.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.smartui.content.Timings
import jetbrains.youtrack.event.liveupdate.get

internal class SprintListenerContainerInvokeClosure1x4(private val timings: Timings) : () -> String {
  override fun invoke(): String = "Done, txn open: " + timings["txn"] + ", handle: " + timings["handle"]
}
