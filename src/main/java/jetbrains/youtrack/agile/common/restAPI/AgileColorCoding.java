/*
 * JAXB base type for agile color-coding settings; it names the field-based and project-based
 * subclasses so either can be marshalled, and neither constructor sets any state.
 */
package jetbrains.youtrack.agile.common.restAPI;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "agildColorCoding")
@XmlType(name = "AgileColorCoding")
@XmlSeeAlso({FieldBasedColorCoding.class, ProjectBasedColorCoding.class})
public class AgileColorCoding {
  public AgileColorCoding() {
  }

  public AgileColorCoding(Entity agile) {
  }
}
