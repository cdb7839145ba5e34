// Stand-in for the YouTrack tracker's REST framework: a custom field named in a request or an answer.
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "field")
public class CustomFieldPrototypeRef {
  @XmlAttribute(name = "name")
  private String name;

  public CustomFieldPrototypeRef() {
  }

  public CustomFieldPrototypeRef(Entity prototype) {
    this.name = prototype == null ? null : (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  public String getName() {
    return name;
  }
}
