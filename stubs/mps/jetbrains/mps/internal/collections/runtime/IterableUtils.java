// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): joins the elements of an iterable into a string.
package jetbrains.mps.internal.collections.runtime;

import java.util.StringJoiner;

public final class IterableUtils {
  private IterableUtils() {
  }

  public static String join(Iterable<?> items, String separator) {
    StringJoiner joiner = new StringJoiner(separator);
    for (Object item : items) joiner.add(String.valueOf(item));
    return joiner.toString();
  }
}
