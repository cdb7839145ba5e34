// Stand-in for the YouTrack tracker's REST framework: the REST layer's markers and the store it works on.
@file:JvmName("GapRestStores")

package jetbrains.youtrack.gaprest

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl

/** Marks classes of the REST layer used only by the tracker's own client. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RestInternal

val persistentEntityStore: PersistentEntityStoreImpl get() = transientEntityStore.getPersistentStore()
