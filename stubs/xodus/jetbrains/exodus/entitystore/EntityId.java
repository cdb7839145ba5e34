// Stand-in for Xodus (jetbrains.exodus.entitystore): the id of an entity, a type id and a local id.
package jetbrains.exodus.entitystore;

public interface EntityId {
  int getTypeId();

  long getLocalId();
}
