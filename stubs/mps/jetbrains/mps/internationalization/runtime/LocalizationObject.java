// Stand-in for the MPS runtime (jetbrains.mps.internationalization.runtime): a message key with its arguments, to be localized later (see Localizer).
package jetbrains.mps.internationalization.runtime;

public class LocalizationObject {
  private final String key;
  private final Object[] args;

  public LocalizationObject(String key, Object... args) {
    this.key = key;
    this.args = args;
  }

  public String getKey() {
    return key;
  }

  public Object[] getArgs() {
    return args;
  }
}
