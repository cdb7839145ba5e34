// Stand-in for the MPS runtime (jetbrains.mps.baseLanguage.dates.runtime): compares instants (epoch millis, null = no date) at a field's precision.
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public final class DateTimeOperations {
  private DateTimeOperations() {
  }

  /** Compares a and b rounded down to {@code precision}; a null date only equals a null date and is not ordered. */
  public static boolean compare(Long a, CompareType type, Long b, DateTimeFieldType precision) {
    if (a == null || b == null) {
      boolean same = a == b;
      return type == CompareType.NE ? !same : same && type == CompareType.EQ;
    }
    int c = Long.compare(floor(a, precision), floor(b, precision));
    switch (type) {
      case EQ: return c == 0;
      case NE: return c != 0;
      default: return c <= 0;
    }
  }

  private static long floor(long millis, DateTimeFieldType precision) {
    return new DateTime(millis).property(precision).roundFloorCopy().getMillis();
  }
}
