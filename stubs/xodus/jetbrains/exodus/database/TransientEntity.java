// Stand-in for Xodus-DNQ (jetbrains.exodus.database): an entity as seen from a transaction (session).
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
  Entity getPersistentEntity();

  boolean isNew();

  boolean isRemoved();
}
