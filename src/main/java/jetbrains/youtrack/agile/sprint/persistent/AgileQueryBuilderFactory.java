/*
 * Supplies new AgileQueryBuilder instances through one creation method.
 */
package jetbrains.youtrack.agile.sprint.persistent;

public interface AgileQueryBuilderFactory {
  AgileQueryBuilder createBuilder();
}
