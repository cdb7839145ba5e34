// Stand-in for the YouTrack tracker's REST framework: a project named by its short name.
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "project")
public class ProjectRef {
  @XmlAttribute(name = "id")
  private String id;

  public ProjectRef() {
  }

  public ProjectRef(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
