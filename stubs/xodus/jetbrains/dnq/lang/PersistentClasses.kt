// Stand-in for Xodus-DNQ (jetbrains.dnq.lang): the persistent class of an entity.
package jetbrains.dnq.lang

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

@Suppress("UNCHECKED_CAST")
fun <T> Entity.asPersistentClass(): T = DnqUtils.getPersistentClassInstance(this, type) as T
