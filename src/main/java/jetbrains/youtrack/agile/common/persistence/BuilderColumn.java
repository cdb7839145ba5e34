package jetbrains.youtrack.agile.common.persistence;

/**
 * A column for AgileBoardBuilder: the column field value it shows and its WIP limits (null when not limited).
 */
public class BuilderColumn {
  private final String name;
  private final Integer min;
  private final Integer max;

  public BuilderColumn(String name, Integer min, Integer max) {
    this.name = name;
    this.min = min;
    this.max = max;
  }

  public String getName() {
    return name;
  }

  public Integer getMin() {
    return min;
  }

  public Integer getMax() {
    return max;
  }
}
