/*
 * Wraps another QueryBuilder and forwards each append call to it. The stored delegate is replaced
 * with whatever that call returns, so builders that return a new instance instead of changing
 * themselves are still followed. Each append returns this wrapper rather than the delegate, which
 * keeps chained calls on the wrapper. toQuery then reads the text from the last delegate reached.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

public class DelegatingQueryBuilder implements QueryBuilder {

  /**
   * Holds the current end of the delegation chain. It is reassigned after every forwarded append
   * and is protected so subclasses can append through it.
   */
  protected QueryBuilder delegate;

  public DelegatingQueryBuilder(QueryBuilder delegate) {
    this.delegate = delegate;
  }

  public QueryBuilder appendBy(Entity user) {
    // Assigning the result, rather than only calling, keeps the builder the delegate hands back
    // even when that is a different object.
    delegate = delegate.appendBy(user);
    // Returning this instead of the delegate keeps callers on the wrapper, so subclass methods
    // stay reachable mid-chain.
    return this;
  }

  public QueryBuilder appendVoter(Entity user) {
    delegate = delegate.appendVoter(user);
    return this;
  }

  public QueryBuilder appendProject(Entity project) {
    delegate = delegate.appendProject(project);
    return this;
  }

  public QueryBuilder appendTag(Entity tag) {
    delegate = delegate.appendTag(tag);
    return this;
  }

  public QueryBuilder appendIssueFolder(Entity folder) {
    delegate = delegate.appendIssueFolder(folder);
    return this;
  }

  public QueryBuilder appendPositiveHas(IField field) {
    delegate = delegate.appendPositiveHas(field);
    return this;
  }

  public QueryBuilder appendNegativeHas(IField field) {
    delegate = delegate.appendNegativeHas(field);
    return this;
  }

  public QueryBuilder appendLinks(Entity issue) {
    delegate = delegate.appendLinks(issue);
    return this;
  }

  public QueryBuilder appendPositiveAloneValue(String value) {
    delegate = delegate.appendPositiveAloneValue(value);
    return this;
  }

  public QueryBuilder appendNegativeAloneValue(String value) {
    delegate = delegate.appendNegativeAloneValue(value);
    return this;
  }

  public QueryBuilder append(IField field, String value) {
    delegate = delegate.append(field, value);
    return this;
  }

  public QueryBuilder appendPositive(String field, String value) {
    delegate = delegate.appendPositive(field, value);
    return this;
  }

  public QueryBuilder appendNegative(String field, String value) {
    delegate = delegate.appendNegative(field, value);
    return this;
  }

  public QueryBuilder appendPositiveHas(String field) {
    delegate = delegate.appendPositiveHas(field);
    return this;
  }

  public QueryBuilder appendNegativeHas(String field) {
    delegate = delegate.appendNegativeHas(field);
    return this;
  }

  /**
   * Uses only the latest delegate. Appends made on an older reference that returned a different
   * builder are not included.
   */
  public String toQuery() {
    return delegate.toQuery();
  }
}
