/*
 * Serializes one board column as a JAXB "column" element: the state name as value, plus optional
 * min and max bounds read from a WIP limit entity. The two-argument constructor fills all three
 * fields at once from its arguments. The no-argument constructor leaves them null for JAXB
 * unmarshalling.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;

@XmlRootElement(name = "column")
@XmlType(name = "Column")
public class Column {
  @XmlElement(name = "value")
  private String value;
  @XmlElement(name = "min")
  private Integer min;
  @XmlElement(name = "max")
  private Integer max;

  public Column() {
  }

  public Column(String stateName, Entity limit) {
    this.value = evalValue(stateName, limit);
    this.min = evalMin(stateName, limit);
    this.max = evalMax(stateName, limit);
  }

  public String getValue() {
    return this.value;
  }

  public Integer getMin() {
    return this.min;
  }

  public Integer getMax() {
    return this.max;
  }

  private String evalValue(final String stateName, final Entity limit) {
    return stateName;
  }

  /**
   * Yields null when there is no limit entity or the limit has no minimum, so JAXB writes no min
   * element; otherwise the minimum is read a second time and returned.
   */
  private Integer evalMin(final String stateName, final Entity limit) {
    return !(EntityOperations.equals(limit, null)) && ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMin(limit) != null ? ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMin(limit) : null;
  }

  /**
   * Same rule for the upper bound: a limit whose max is 5 gives 5, a null limit or a null max
   * gives null and no max element.
   */
  private Integer evalMax(final String stateName, final Entity limit) {
    return !(EntityOperations.equals(limit, null)) && ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMax(limit) != null ? ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMax(limit) : null;
  }
}
