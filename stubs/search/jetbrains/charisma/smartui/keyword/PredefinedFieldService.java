// Stand-in for the YouTrack tracker's search and commands: the predefined (not custom) fields of issues.
package jetbrains.charisma.smartui.keyword;

import java.util.List;
import jetbrains.youtrack.api.parser.IField;

/** Java, so that callers may use both `instantFields` and `getInstantFields()`. */
public class PredefinedFieldService {
  private final List<IField> fields;
  private final List<IField> instantFields;

  public PredefinedFieldService(List<IField> fields, List<IField> instantFields) {
    this.fields = fields;
    this.instantFields = instantFields;
  }

  /** The predefined field with this name (any case), or null. */
  public IField findPredefinedField(String presentation) {
    for (IField field : fields) {
      if (field.getPresentation().equalsIgnoreCase(presentation)) return field;
    }
    return null;
  }

  /** The fields whose values are moments in time (created, updated, resolved date). */
  public Iterable<IField> getInstantFields() {
    return instantFields;
  }

  public List<IField> getFields() {
    return fields;
  }
}
