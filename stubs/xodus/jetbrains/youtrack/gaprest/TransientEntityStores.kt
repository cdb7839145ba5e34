// Stand-in for the YouTrack tracker (jetbrains.youtrack.gaprest): the store the REST layer works on.
@file:JvmName("TransientEntityStores")
package jetbrains.youtrack.gaprest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

val transientEntityStore: TransientEntityStoreImpl get() = TransientEntityStoreImpl.INSTANCE
