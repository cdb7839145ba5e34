// Stand-in for the MPS runtime (jetbrains.mps.internationalization.runtime): the default (English) locale.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

public final class LocaleUtil {
  public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

  private LocaleUtil() {
  }
}
