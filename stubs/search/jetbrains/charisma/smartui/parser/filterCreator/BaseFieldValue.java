// Stand-in for the YouTrack tracker's search and commands: a field value kept in a keyword tree under its name.
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;

/** The description is for suggestions, which the stand-in doesn't make. Java, so that subclasses may pass null for the object and read it as `fieldValue` or `getFieldValue()`. */
public class BaseFieldValue<T> implements IFieldValue<T> {
  private final T value;
  private final String name;
  private final int matchingStart;
  private final boolean shouldSuggest;

  public BaseFieldValue(T value, String name, String description, int matchingStart, boolean shouldSuggest) {
    this.value = value;
    this.name = name;
    this.matchingStart = matchingStart;
    this.shouldSuggest = shouldSuggest;
  }

  public BaseFieldValue(T value, String name, String description, int matchingStart) {
    this(value, name, description, matchingStart, true);
  }

  public T getFieldValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public boolean shouldSuggest() {
    return shouldSuggest;
  }

  public IField getAloneField() {
    return null;
  }

  public boolean matchesContext(IContext context) {
    return true;
  }

  @Override
  public String toString() {
    return name;
  }
}
