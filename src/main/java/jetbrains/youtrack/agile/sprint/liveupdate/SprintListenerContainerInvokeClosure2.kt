/*
 * Supplies a fixed message reporting a null context, as a singleton.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

internal object SprintListenerContainerInvokeClosure2 : () -> String {
  override fun invoke(): String = "Context is null"
}
