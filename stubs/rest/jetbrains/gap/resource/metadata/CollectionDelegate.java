// Stand-in for the YouTrack tracker's REST framework: a delegate whose value is a collection of entities.
package jetbrains.gap.resource.metadata;

import java.util.ArrayList;
import java.util.Collection;
import kotlin.reflect.KProperty;

/** Declared in Java: the property may be typed Collection or MutableCollection. */
public abstract class CollectionDelegate<S, T> extends Delegate<S, Collection<T>> {
  protected CollectionDelegate(MetaData<?, ?> meta) {
    super(meta);
  }

  protected abstract Collection<T> collection(S thisRef, KProperty<?> property);

  @Override
  protected Collection<T> get(S thisRef, KProperty<?> property) {
    return collection(thisRef, property);
  }

  /** Setting the property makes the collection hold exactly the given elements. */
  @Override
  protected void set(S thisRef, KProperty<?> property, Collection<T> value) {
    Collection<T> current = collection(thisRef, property);
    // a collection that makes its elements anew on each read does not find them again: it is emptied, then filled
    if (!current.stream().allMatch(current::contains)) current.clear();
    for (T old : new ArrayList<>(current)) if (value == null || !value.contains(old)) current.remove(old);
    if (value != null) for (T e : value) if (!current.contains(e)) current.add(e);
  }
}
