// Stand-in for the YouTrack tracker's REST framework: runs work in a transaction of the store within a web application scope.
package jetbrains.youtrack.api.webr

import jetbrains.youtrack.gaprest.transientEntityStore
import webr.framework.controller.BeanContainer

/** Runs [action] in the thread's transaction, or in a new one committed after it. */
fun <T> transactionalInScope(container: BeanContainer, action: () -> T): T = transientEntityStore.transactional { action() }
