/*
 * Immutable value pairing an optional group entity with a project-based flag, built through two
 * factories that set exactly one of the two.
 */
package jetbrains.youtrack.agile.common.persistence;

import jetbrains.exodus.entitystore.Entity;

public class AgileAccessSettings {
  private final Entity group;
  private final boolean projectBased;

  public AgileAccessSettings(Entity group, boolean projectBased) {
    this.group = group;
    this.projectBased = projectBased;
  }

  public Entity getGroup() {
    return group;
  }

  public boolean isProjectBased() {
    return projectBased;
  }

  /**
   * Settings made here return null from getGroup.
   */
  public static AgileAccessSettings createProjectBased() {
    return new AgileAccessSettings(null, true);
  }

  /**
   * The flag is false, so the given group is the only access source.
   */
  public static AgileAccessSettings createGroupBased(Entity group) {
    return new AgileAccessSettings(group, false);
  }
}
