// Stand-in for the YouTrack tracker's events: splits the stored events of one member into several events.
package jetbrains.youtrack.event.rollback;

import jetbrains.exodus.entitystore.Entity;

public interface EventMultiplier {
  /** The member whose events it splits. */
  String getMatchedMember();

  Iterable<CategorizableEvent> multiply(Entity pEvent);
}
