/*
 * Lazily formats a message naming the live update payload's class and the servlet context's
 * domain.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.youtrack.event.liveupdate.getDomain
import javax.servlet.ServletContext

internal class SprintListenerContainerInvokeClosure1x2(private val payload: Any?, private val context: ServletContext) : () -> String {
  /**
   * A null payload yields ??? in place of a class name.
   */
  override fun invoke(): String = "Handle live update event " + (payload?.javaClass?.simpleName ?: "???") + " for domain " + context.getDomain()
}
