/*
 * Supplies the SprintLogic that handles sprints for a given agile entity.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface SprintLogicProvider {
  SprintLogic getSprintLogic(Entity agile);
}
