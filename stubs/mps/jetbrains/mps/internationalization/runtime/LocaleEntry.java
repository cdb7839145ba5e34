// Stand-in for the MPS runtime (jetbrains.mps.internationalization.runtime): one locale the message texts are available in.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

public class LocaleEntry {
  private final Locale locale;

  public LocaleEntry(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
