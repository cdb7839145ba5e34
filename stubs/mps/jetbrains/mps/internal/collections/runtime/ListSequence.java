// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): a list that is also a sequence; changes go to the wrapped list.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> implements ISequence<T> {
  private final List<T> list;

  private ListSequence(List<T> list) {
    this.list = list;
  }

  public static <T> ListSequence<T> fromList(List<T> list) {
    return list instanceof ListSequence ? (ListSequence<T>) list : new ListSequence<T>(list);
  }

  public static <T> ListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    for (T t : values) list.add(t);
    return fromList(list);
  }

  @SafeVarargs
  public static <T> ListSequence<T> fromListAndArray(List<T> list, T... values) {
    Collections.addAll(list, values);
    return fromList(list);
  }

  public T addElement(T t) {
    list.add(t);
    return t;
  }

  public T get(int index) {
    return list.get(index);
  }

  public T set(int index, T t) {
    return list.set(index, t);
  }

  public void add(int index, T t) {
    list.add(index, t);
  }

  public T remove(int index) {
    return list.remove(index);
  }

  public int size() {
    return list.size();
  }
}
