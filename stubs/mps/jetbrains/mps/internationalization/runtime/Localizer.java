// Stand-in for the MPS runtime (jetbrains.mps.internationalization.runtime): looks message texts up by key in the plug-in's
// messages*.properties (jetbrains/youtrack/agile, UTF-8) and fills {0}-style arguments in with MessageFormat.
package jetbrains.mps.internationalization.runtime;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class Localizer {
  public static final String BUNDLE = "jetbrains.youtrack.agile.messages";

  public Localizer() {
  }

  /** The text for {@code key} in {@code locale} (else in the base file) with the arguments filled in; an unknown key gives the key itself. */
  public String getMsgInLocale(String key, Locale locale, Object... args) {
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, Localizer.class.getClassLoader(),
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    return bundle.containsKey(key) ? new MessageFormat(bundle.getString(key), locale).format(args) : key;
  }

  public String localizedMsg(String key, Object... args) {
    return getMsgInLocale(key, LocaleUtil.DEFAULT_LOCALE, args);
  }

  public String getDefaultMsg(String key, Object... args) {
    return getMsgInLocale(key, LocaleUtil.DEFAULT_LOCALE, args);
  }

  /** The locales there are message texts for: only the base (English) file exists. */
  public Iterable<LocaleEntry> getSupportedLocales() {
    return List.of(new LocaleEntry(LocaleUtil.DEFAULT_LOCALE));
  }
}
