/*
 * Extends the shared agile color coding with a reference to a custom field prototype. The base
 * constructor handles the agile entity first; then the field is taken from the entity linked to
 * the agile through colorCoding. The no-argument constructor leaves field null for JAXB.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl;

@XmlRootElement(name = "FieldBasedColorCoding")
@XmlType(name = "FieldBasedColorCoding")
public class FieldBasedColorCoding extends AgileColorCoding {
  @XmlElement(name = "field")
  private CustomFieldPrototypeRef field;

  public FieldBasedColorCoding() {
    super();
  }

  public FieldBasedColorCoding(Entity agile) {
    super(agile);
    {
      this.field = evalField(agile);
    }
  }

  public CustomFieldPrototypeRef getField() {
    return this.field;
  }

  /**
   * Resolves the agile's to-one colorCoding association twice, once to get its persistent class
   * and once as the argument, then wraps that entity's prototype in a CustomFieldPrototypeRef.
   */
  private CustomFieldPrototypeRef evalField(final Entity agile) {
    return new CustomFieldPrototypeRef(((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), "CardColorCoding")).getPrototype(AssociationSemantics.<Entity>getToOne(agile, "colorCoding")));
  }
}
