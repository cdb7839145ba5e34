// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): entry points that view iterables and arrays as sequences.
package jetbrains.mps.internal.collections.runtime;

import java.util.Arrays;
import java.util.Collections;

public final class Sequence {
  private Sequence() {
  }

  /** Views {@code it} as a sequence (null is an empty sequence). */
  public static <T> ISequence<T> fromIterable(Iterable<T> it) {
    if (it instanceof ISequence) return (ISequence<T>) it;
    Iterable<T> source = it == null ? Collections.<T>emptyList() : it;
    return source::iterator;
  }

  @SafeVarargs
  public static <T> ISequence<T> fromArray(T... array) {
    return fromIterable(Arrays.asList(array));
  }
}
