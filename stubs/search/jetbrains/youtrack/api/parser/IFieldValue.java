// Stand-in for the YouTrack tracker's search and commands: a value of a field (a keyword of a prefix tree).
package jetbrains.youtrack.api.parser;

/** Java, so that callers may use both `value.fieldValue` and `value.getFieldValue()`. */
public interface IFieldValue<T> {
  /** The object behind the value (a sprint, a project...), or null for a computed value. */
  T getFieldValue();

  String getName();

  /** Where the keyword this value was found by starts in the value's name. */
  int getMatchingStart();

  /** The field the value filters by when written alone (`#value`), or null. */
  IField getAloneField();

  /** Whether the value is suggested in this context (the stand-in makes no suggestions; the field's acceptsFieldValue decides what a query may use). */
  boolean matchesContext(IContext context);
}
