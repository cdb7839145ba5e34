// Stand-in for Xodus (jetbrains.exodus.entitystore): the committed state of the store, as a persistent transaction sees it.
package jetbrains.exodus.entitystore;

public class PersistentStoreTransaction {
  private final PersistentEntityStoreImpl store;

  public PersistentStoreTransaction(PersistentEntityStoreImpl store) {
    this.store = store;
  }

  public PersistentEntityStoreImpl getStore() {
    return store;
  }
}
