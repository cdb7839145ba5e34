/*
 * Contract for creating an agile entity from a name, projects and a creator.
 */
package jetbrains.youtrack.agile.common.persistence;

import jetbrains.exodus.entitystore.Entity;

public interface DefaultAgileTemplate {
  Entity createAgile(String name, Iterable<Entity> projects, Entity creator);
}
