// Stand-in for the YouTrack tracker's REST framework: the sprints of an issue as an issue field.
package jetbrains.charisma.rest;

import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
public class SprintField extends IssueField {
  @XmlElement(name = "value")
  public List<SprintFieldValue> value;

  public SprintField() {
  }

  public SprintField(List<SprintFieldValue> value) {
    super("sprint");
    this.value = value;
  }
}
