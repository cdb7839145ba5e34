// Stand-in for the YouTrack tracker's REST framework: one sprint of an issue (id and name).
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class SprintFieldValue {
  @XmlAttribute(name = "id")
  public String id;
  @XmlValue
  public String name;

  public SprintFieldValue() {
  }

  public SprintFieldValue(String id, String name) {
    this.id = id;
    this.name = name;
  }
}
