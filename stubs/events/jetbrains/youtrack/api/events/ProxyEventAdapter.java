// Stand-in for the YouTrack tracker's events: an event as a category shows it to the current user.
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

public class ProxyEventAdapter implements Event {
  private final Event source;
  protected final EventCategory category;

  public ProxyEventAdapter(Event source, EventCategory category) {
    this.source = source;
    this.category = category;
  }

  /** Whether the event is shown at all. */
  public boolean isVisible() {
    return true;
  }

  public Entity getType() {
    return source.getType();
  }

  public Entity getTarget() {
    return source.getTarget();
  }

  public String getMemberName() {
    return source.getMemberName();
  }

  public Iterable<Entity> getAddedLinks() {
    return source.getAddedLinks();
  }

  public Iterable<Entity> getRemovedLinks() {
    return source.getRemovedLinks();
  }

  public Event getParent() {
    return source;
  }

  public Entity getSecondaryEntity() {
    return source.getSecondaryEntity();
  }
}
