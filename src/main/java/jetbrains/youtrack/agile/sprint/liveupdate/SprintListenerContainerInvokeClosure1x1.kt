/*
 * Lazily builds a message saying no bean container was found, reading the context's domain only
 * when invoked.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.youtrack.event.liveupdate.getDomain
import javax.servlet.ServletContext

internal class SprintListenerContainerInvokeClosure1x1(private val context: ServletContext) : () -> String {
  override fun invoke(): String = "Bean container not found for domain " + context.getDomain()
}
