/*
 * Orders entity containers by ascending local id; the constructor is private, so callers share the
 * single COMPARATOR instance.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import java.util.Comparator;

import jetbrains.charisma.persistent.IEntityContainer;

public class IssueByIdComparator implements Comparator<IEntityContainer> {

  public static IssueByIdComparator COMPARATOR = new IssueByIdComparator();

  private IssueByIdComparator() {
  }

  @Override
  public int compare(IEntityContainer ic1, IEntityContainer ic2) {
    return Long.compare(ic1.getEntityLocalId(), ic2.getEntityLocalId());
  }

}
