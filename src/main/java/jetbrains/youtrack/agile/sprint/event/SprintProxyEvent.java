/*
 * Wraps an event so that its added and removed link lists keep only sprints that pass their own
 * SprintImpl canViewSprint check. isVisible reports whether anything is left in either filtered
 * list. An event whose sprint changes all fail the check is therefore treated as not visible.
 */
package jetbrains.youtrack.agile.sprint.event;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.ProxyEventAdapter;

public class SprintProxyEvent extends ProxyEventAdapter {
  public SprintProxyEvent(Event source, EventCategory category) {
    super(source, category);
  }

  /**
   * Calls the overridden getters, so the check runs on the filtered lists rather than the source
   * event's raw links.
   */
  public boolean isVisible() {
    return !QueryOperations.isEmpty(getAddedLinks()) ||
      !QueryOperations.isEmpty(getRemovedLinks());
  }

  @Override
  public Iterable<Entity> getAddedLinks() {
    return filterSprints(super.getAddedLinks());
  }

  @Override
  public Iterable<Entity> getRemovedLinks() {
    return filterSprints(super.getRemovedLinks());
  }

  private Iterable<Entity> filterSprints(Iterable<Entity> sprints) {
    return Sequence.fromIterable(sprints).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity sprint) {
        // Each link is cast to Sprint before its persistent class is resolved, and cast again as
        // the argument to canViewSprint.
        final SprintImpl sprintImpl = ((SprintImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(sprint, "Sprint"), "Sprint"));
        return sprintImpl.canViewSprint(DnqUtils.cast(sprint, "Sprint"));
      }
    });
  }
}
