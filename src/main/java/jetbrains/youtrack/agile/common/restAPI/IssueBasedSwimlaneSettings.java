/*
 * Adds a default card type name to the swimlane settings: the field and values go to the
 * SwimlaneSettings constructor first, then defaultCardType is stored.
 */
package jetbrains.youtrack.agile.common.restAPI;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "issueBasedSwimlaneSettings")
@XmlType(name = "IssueBasedSwimlaneSettings")
public class IssueBasedSwimlaneSettings extends SwimlaneSettings {
  @XmlElement(name = "defaultCardType")
  private String defaultCardType;

  public IssueBasedSwimlaneSettings() {
    super();
  }

  public IssueBasedSwimlaneSettings(Entity field, Iterable<String> values, String defaultCardType) {
    super(field, values);
    {
      this.defaultCardType = evalDefaultCardType(field, values, defaultCardType);
    }
  }

  public String getDefaultCardType() {
    return this.defaultCardType;
  }

  /**
   * Passes the argument through unchanged, so a null name stays null and no defaultCardType
   * element is written.
   */
  private String evalDefaultCardType(final Entity field, final Iterable<String> values, final String defaultCardType) {
    return defaultCardType;
  }
}
