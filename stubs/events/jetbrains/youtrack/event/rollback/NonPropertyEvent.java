// Stand-in for the YouTrack tracker's events: a stored event that changed links of its target.
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

public class NonPropertyEvent implements CategorizableEvent {
  private final Entity pEvent;

  public NonPropertyEvent(Entity pEvent) {
    this.pEvent = pEvent;
  }

  private AbstractPersistentEventImpl persistentClass() {
    return (AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, pEvent.getType());
  }

  public Entity getType() {
    return pEvent;
  }

  public Entity getTarget() {
    return AssociationSemantics.getToOne(pEvent, "issue");
  }

  public String getMemberName() {
    return (String) pEvent.getProperty("memberName");
  }

  public Iterable<Entity> getAddedLinks() {
    return persistentClass().getAddedLinks(pEvent);
  }

  public Iterable<Entity> getRemovedLinks() {
    return persistentClass().getRemovedLinks(pEvent);
  }

  public Event getParent() {
    return null;
  }

  public Entity getSecondaryEntity() {
    return null;
  }
}
