// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): a collection that is also a sequence; changes go to the wrapped collection.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class CollectionSequence<T> extends AbstractCollection<T> implements ISequence<T> {
  private final Collection<T> collection;

  private CollectionSequence(Collection<T> collection) {
    this.collection = collection;
  }

  public static <T> CollectionSequence<T> fromCollection(Collection<T> collection) {
    return collection instanceof CollectionSequence ? (CollectionSequence<T>) collection : new CollectionSequence<T>(collection);
  }

  public T addElement(T t) {
    collection.add(t);
    return t;
  }

  public boolean add(T t) {
    return collection.add(t);
  }

  public Iterator<T> iterator() {
    return collection.iterator();
  }

  public int size() {
    return collection.size();
  }
}
