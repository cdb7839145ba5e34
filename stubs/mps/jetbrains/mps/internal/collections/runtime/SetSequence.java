// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): a set that is also a sequence; changes go to the wrapped set.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class SetSequence<T> extends AbstractSet<T> implements ISequence<T> {
  private final Set<T> set;

  private SetSequence(Set<T> set) {
    this.set = set;
  }

  public static <T> SetSequence<T> fromSet(Set<T> set) {
    return set instanceof SetSequence ? (SetSequence<T>) set : new SetSequence<T>(set);
  }

  public static <T> SetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    return fromSet(set).addSequence(values);
  }

  public T addElement(T t) {
    set.add(t);
    return t;
  }

  public SetSequence<T> addSequence(Iterable<? extends T> values) {
    for (T t : values) set.add(t);
    return this;
  }

  public boolean add(T t) {
    return set.add(t);
  }

  public boolean contains(Object o) {
    return set.contains(o);
  }

  public boolean remove(Object o) {
    return set.remove(o);
  }

  public Iterator<T> iterator() {
    return set.iterator();
  }

  public int size() {
    return set.size();
  }
}
