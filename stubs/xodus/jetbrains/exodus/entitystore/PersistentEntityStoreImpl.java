// Stand-in for Xodus (jetbrains.exodus.entitystore): the persistent view of the in-memory store: ids of entity types, links and properties.
package jetbrains.exodus.entitystore;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentEntityStoreImpl {
  private final TransientEntityStoreImpl transientStore;
  private final Map<String, Integer> linkIds = new ConcurrentHashMap<>();
  private final Map<String, Integer> propertyIds = new ConcurrentHashMap<>();

  public PersistentEntityStoreImpl(TransientEntityStoreImpl transientStore) {
    this.transientStore = transientStore;
  }

  public TransientEntityStoreImpl getTransientStore() {
    return transientStore;
  }

  public String getLocation() {
    // This value is fixed here. Xodus gives the directory of its environment.
    return "memory";
  }

  /** The committed state of the store. */
  public PersistentStoreTransaction getAndCheckCurrentTransaction() {
    return new PersistentStoreTransaction(this);
  }

  public int getEntityTypeId(String entityType) {
    return getEntityTypeId(entityType, true);
  }

  public int getEntityTypeId(String entityType, boolean allowCreate) {
    return transientStore.typeId(entityType, allowCreate);
  }

  public int getEntityTypeId(PersistentStoreTransaction txn, String entityType, boolean allowCreate) {
    return getEntityTypeId(entityType, allowCreate);
  }

  /**
   * This stub ignores txn and keeps ids only in memory. Xodus stores them through that
   * transaction.
   */
  public int getLinkId(PersistentStoreTransaction txn, String linkName, boolean allowCreate) {
    return id(linkIds, linkName, allowCreate);
  }

  public int getPropertyId(PersistentStoreTransaction txn, String propertyName, boolean allowCreate) {
    return id(propertyIds, propertyName, allowCreate);
  }

  public String getLinkName(int linkId) {
    return linkIds.entrySet().stream().filter(e -> e.getValue() == linkId).map(Map.Entry::getKey).findFirst().orElse(null);
  }

  private static int id(Map<String, Integer> ids, String name, boolean allowCreate) {
    if (!allowCreate) return ids.getOrDefault(name, -1);
    synchronized (ids) {
      return ids.computeIfAbsent(name, n -> ids.size());
    }
  }
}
