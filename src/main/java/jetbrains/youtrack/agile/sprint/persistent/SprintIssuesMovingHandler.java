package jetbrains.youtrack.agile.sprint.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * Encapsulates how issues should be moved from a sprint to another
 */
public interface SprintIssuesMovingHandler {
  void moveUnresolvedIssues(Entity fromSprint, Entity toSprint);
}
