// Stand-in for the YouTrack tracker's REST framework: a field of an issue as the old REST shows it.
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso(SprintField.class)
public abstract class IssueField {
  @XmlAttribute(name = "name")
  public String name;

  protected IssueField() {
  }

  protected IssueField(String name) {
    this.name = name;
  }
}
