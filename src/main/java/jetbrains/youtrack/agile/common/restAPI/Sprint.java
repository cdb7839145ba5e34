/*
 * Serializes a sprint entity as a JAXB "sprint" element with its id, its name, start and finish as
 * UTC values, and a default flag. The entity constructor reads each value once, and there are no
 * setters, so later changes to the sprint are not reflected. The no-argument constructor leaves
 * all fields null for JAXB.
 */
package jetbrains.youtrack.agile.common.restAPI;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

@XmlRootElement(name = "sprint")
@XmlType(name = "Sprint")
public class Sprint {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "version")
  private String version;
  @XmlElement(name = "start")
  private Long start;
  @XmlElement(name = "finish")
  private Long finish;
  @XmlElement(name = "isDefault")
  private Boolean isDefault;

  public Sprint() {
  }

  public Sprint(Entity sprint) {
    {
      this.id = evalId(sprint);
      this.version = evalVersion(sprint);
      this.start = evalStart(sprint);
      this.finish = evalFinish(sprint);
      this.isDefault = evalIsDefault(sprint);
    }
  }

  public String getId() {
    return this.id;
  }

  public String getVersion() {
    return this.version;
  }

  public Long getStart() {
    return this.start;
  }

  public Long getFinish() {
    return this.finish;
  }

  public Boolean getIsDefault() {
    return this.isDefault;
  }

  /**
   * The entity id in string form, the same value SprintRef writes as its id.
   */
  private String evalId(final Entity sprint) {
    return sprint.getId().toString();
  }

  /**
   * The sprint's name is what gets published under the element called version.
   */
  private String evalVersion(final Entity sprint) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getName(sprint);
  }

  /**
   * Start and finish come as Long values from the UTC getters; a null from either leaves that
   * element out.
   */
  private Long evalStart(final Entity sprint) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getStartDateInUTC(sprint);
  }

  private Long evalFinish(final Entity sprint) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getFinishDateInUTC(sprint);
  }

  private Boolean evalIsDefault(final Entity sprint) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).isDefault(sprint);
  }
}
