package jetbrains.youtrack.agile.sprint.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface SprintLogic {
  Iterable<Entity> getIssueSprints(Entity issue);

  /**
   * Check if sprint is matched as a container for issue
   *
   * @param sprint sprint entity
   * @param issue  issue entity
   * @return check result
   */
  boolean matchesIssue(Entity sprint, Entity issue);

  /**
   * Just add an issue to sprint explicitly
   */
  void addExplicitIssue(Entity sprint, Entity issue);

  /**
   * Handles new explicitly added issue to sprint
   */
  void tweakAddedIssue(Entity sprint, Entity issue);

  /**
   * Removes issue from sprint
   */
  void removeIssue(Entity sprint, Entity issue);

  boolean canChangeIssueSprint(Entity issue, Entity fromSprint);
}
