/*
 * Declares a query builder that adds two agile-specific clauses, board membership and sprint, to
 * the shared query contract.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.entitystore.Entity;

public interface AgileQueryBuilder extends QueryBuilder {
  AgileQueryBuilder appendHasBoard(String boardId, boolean hasBoard);
  AgileQueryBuilder appendSprint(Entity sprint);
}
