// Stand-in for the YouTrack tracker's REST framework: a manual order of entities; a request names the entity to move and the one to put it after.
package jetbrains.charisma.persistent.sortOrder;

import jetbrains.gap.resource.Entity;

/** Declared in Java: subclasses override getLeading()/getMoved() while callers read them as properties. */
public abstract class EntitySortOrder<T extends Entity> extends Entity {
  private T leading;
  private T moved;

  public T getLeading() {
    return leading;
  }

  public void setLeading(T leading) {
    this.leading = leading;
  }

  public T getMoved() {
    return moved;
  }

  public void setMoved(T moved) {
    this.moved = moved;
  }
}
