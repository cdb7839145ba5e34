/*
 * Swimlane settings bound to XML as "attributeBasedSwimlaneSettings".
 * AgileRestUtil.processSwimlaneSettings stores this variant through
 * AttributeBasedSwimlaneSettingsImpl.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "attributeBasedSwimlaneSettings")
@XmlType(name = "AttributeBasedSwimlaneSettings")
public class AttributeBasedSwimlaneSettings extends SwimlaneSettings {
  /**
   * JAXB needs this no-argument constructor to create the object while unmarshalling.
   */
  public AttributeBasedSwimlaneSettings() {
  }

  /**
   * Each value entity is reduced to its "name" property before it reaches the base class, and an
   * entity without a name yields null.
   */
  public AttributeBasedSwimlaneSettings(Entity field, Iterable<Entity> values) {
    super(field, Sequence.<Entity>fromIterable(values).<String>select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }));
  }
}
