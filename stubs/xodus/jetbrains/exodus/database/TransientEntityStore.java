// Stand-in for Xodus-DNQ (jetbrains.exodus.database): the transient entity store, sessions (transactions) over the stored entities.
package jetbrains.exodus.database;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.QueryEngine;
import kotlin.jvm.functions.Function1;

public interface TransientEntityStore {
  QueryEngine getQueryEngine();

  /** The session (transaction) open in the current thread, or null. */
  TransientSessionImpl getThreadSession();

  PersistentEntityStoreImpl getPersistentStore();

  BasePersistentClassImpl getCachedPersistentClassInstance(String entityType);

  /** Runs block in the thread's session, or in a new one that is committed after it (and aborted if it throws). */
  <T> T transactional(Function1<? super TransientSessionImpl, ? extends T> block);
}
