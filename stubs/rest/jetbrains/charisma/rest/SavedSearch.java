// Stand-in for the YouTrack tracker's REST framework: a saved search named in a request or an answer.
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "savedSearch")
public class SavedSearch {
  @XmlAttribute(name = "name")
  private String name;

  public SavedSearch() {
  }

  public SavedSearch(Entity savedQuery) {
    this.name = (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, null);
  }

  public String getName() {
    return name;
  }
}
