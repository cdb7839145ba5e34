// Stand-in for Xodus (jetbrains.exodus.entitystore): an entity of the store, a typed record with properties, blobs and links.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.database.TransientEntityStore;

public interface Entity extends Comparable<Entity> {
  EntityId getId();

  String getType();

  TransientEntityStore getStore();

  String toIdString();

  Comparable<?> getProperty(String name);

  boolean setProperty(String name, Comparable<?> value);

  Entity getLink(String name);

  boolean deleteLink(String name, Entity target);
}
