// Stand-in for the YouTrack tracker's search and commands: builds query text clause by clause.
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

public interface QueryBuilder {
  QueryBuilder appendBy(Entity user);

  QueryBuilder appendVoter(Entity user);

  QueryBuilder appendProject(Entity project);

  QueryBuilder appendTag(Entity tag);

  QueryBuilder appendIssueFolder(Entity folder);

  QueryBuilder appendPositiveHas(IField field);

  QueryBuilder appendNegativeHas(IField field);

  QueryBuilder appendLinks(Entity issue);

  QueryBuilder appendPositiveAloneValue(String value);

  QueryBuilder appendNegativeAloneValue(String value);

  QueryBuilder append(IField field, String value);

  QueryBuilder appendPositive(String field, String value);

  QueryBuilder appendNegative(String field, String value);

  QueryBuilder appendPositiveHas(String field);

  QueryBuilder appendNegativeHas(String field);

  String toQuery();
}
