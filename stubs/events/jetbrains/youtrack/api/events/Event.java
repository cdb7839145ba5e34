// Stand-in for the YouTrack tracker's events: an event of an entity's history, the change of one of its members.
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

public interface Event {
  /** The stored event this one comes from. */
  Entity getType();

  /** The changed entity (an issue). */
  Entity getTarget();

  String getMemberName();

  Iterable<Entity> getAddedLinks();

  Iterable<Entity> getRemovedLinks();

  /** The event this one stands for (a proxy's source), or null. */
  Event getParent();

  /** Another entity the change is about (for sprints, the board), or null. */
  Entity getSecondaryEntity();
}
