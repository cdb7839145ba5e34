/*
 * Color coding variant with no fields of its own; it only gives AgileColorCoding a distinct JAXB
 * root element and type name.
 */
package jetbrains.youtrack.agile.common.restAPI;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "projectBasedColorCoding")
@XmlType(name = "ProjectBasedColorCoding")
public class ProjectBasedColorCoding extends AgileColorCoding {
  public ProjectBasedColorCoding() {
    super();
  }

  public ProjectBasedColorCoding(Entity agile) {
    super(agile);
  }
}
