/*
 * Stores and reads, per user, whether a column entity is shown collapsed.
 */
package jetbrains.youtrack.agile.plugin;

import jetbrains.exodus.entitystore.Entity;

public interface AgileUserProfileMPSBridge {
    void setCollapsed(Entity column, Entity user, boolean collapsed);

    boolean isCollapsed(Entity column, Entity user);
}
