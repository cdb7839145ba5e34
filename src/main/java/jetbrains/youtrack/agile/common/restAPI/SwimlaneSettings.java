/*
 * Base JAXB shape for swimlane settings: a custom field reference plus a list of value names
 * wrapped in a values element. IssueBasedSwimlaneSettings and AttributeBasedSwimlaneSettings are
 * listed as subtypes so JAXB can bind them. The constructor computes both fields once from the
 * field entity and the given values.
 */
package jetbrains.youtrack.agile.common.restAPI;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "swimlaneSettings")
@XmlType(name = "SwimlaneSettings")
@XmlSeeAlso({IssueBasedSwimlaneSettings.class, AttributeBasedSwimlaneSettings.class})
public class SwimlaneSettings {
  @XmlElement(name = "field")
  private CustomFieldPrototypeRef field;
  @XmlElementWrapper(name = "values")
  @XmlElement(name = "value")
  private List<String> value;

  public SwimlaneSettings() {
  }

  public SwimlaneSettings(Entity field, Iterable<String> values) {
    {
      this.field = evalField(field, values);
      // The values are gathered into a new ArrayList, so the stored list does not follow the
      // caller's iterable and a lazy iterable is walked once here.
      this.value = ListSequence.fromListWithValues(new ArrayList<String>(), evalValue(field, values));
    }
  }

  public CustomFieldPrototypeRef getField() {
    return this.field;
  }

  public List<String> getValue() {
    return this.value;
  }

  private CustomFieldPrototypeRef evalField(final Entity field, final Iterable<String> values) {
    return new CustomFieldPrototypeRef(field);
  }

  private Iterable<String> evalValue(final Entity field, final Iterable<String> values) {
    return values;
  }
}
