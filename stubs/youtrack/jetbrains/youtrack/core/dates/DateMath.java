// Stand-in for the YouTrack tracker: date arithmetic in time zones.
package jetbrains.youtrack.core.dates;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DateMath {
  private DateMath() {
  }

  /** The first millisecond of the day {@code time} falls on in {@code zone}. */
  public static long getDateStartInTimezone(long time, DateTimeZone zone) {
    return new DateTime(time, zone).withTimeAtStartOfDay().getMillis();
  }

  /** The last millisecond of the day {@code time} falls on in {@code zone}. */
  public static long getDateFinishInTimezone(long time, DateTimeZone zone) {
    return new DateTime(time, zone).withTimeAtStartOfDay().plusDays(1).getMillis() - 1;
  }

  public static boolean isDateStartInUTC(long time) {
    return getDateStartInTimezone(time, DateTimeZone.UTC) == time;
  }

  public static boolean isDateFinishInUTC(long time) {
    return getDateFinishInTimezone(time, DateTimeZone.UTC) == time;
  }

  /** The time showing in {@code to} the wall-clock date and time {@code time} shows in {@code from}; null for null. */
  public static Long shiftTimeToZone(Long time, DateTimeZone from, DateTimeZone to) {
    return time == null ? null : from.getMillisKeepLocal(to, time);
  }
}
