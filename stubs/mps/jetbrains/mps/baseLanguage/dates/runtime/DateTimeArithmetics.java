// Stand-in for the MPS runtime (jetbrains.mps.baseLanguage.dates.runtime): adds and subtracts periods to instants (epoch millis, default time zone).
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.DateTime;
import org.joda.time.Period;

public final class DateTimeArithmetics {
  private DateTimeArithmetics() {
  }

  public static long plus(long millis, Period period) {
    return new DateTime(millis).plus(period).getMillis();
  }

  public static long minus(long millis, Period period) {
    return new DateTime(millis).minus(period).getMillis();
  }
}
