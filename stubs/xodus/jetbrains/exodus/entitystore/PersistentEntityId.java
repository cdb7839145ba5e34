// Stand-in for Xodus (jetbrains.exodus.entitystore): an entity id, written "typeId-localId".
package jetbrains.exodus.entitystore;

public final class PersistentEntityId implements EntityId {
  private final int typeId;
  private final long localId;

  public PersistentEntityId(int typeId, long localId) {
    this.typeId = typeId;
    this.localId = localId;
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PersistentEntityId && ((PersistentEntityId) o).typeId == typeId && ((PersistentEntityId) o).localId == localId;
  }

  @Override
  public int hashCode() {
    return 31 * typeId + Long.hashCode(localId);
  }

  @Override
  public String toString() {
    return typeId + "-" + localId;
  }
}
