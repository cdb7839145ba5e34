// Stand-in for the YouTrack tracker's REST framework: makes the resource of a collection of child entities.
package jetbrains.youtrack.gaprest.db.resource;

import java.util.Collection;
import jetbrains.gap.resource.components.ResourceFactory;

/** Declared in Java: the property may be typed Collection or MutableCollection. */
public abstract class ChildEntitySequenceResourceFactory<P, C> implements ResourceFactory<P, Collection<C>> {
  public final Class<C> targetType;

  public ChildEntitySequenceResourceFactory(Class<C> targetType) {
    this.targetType = targetType;
  }
}
