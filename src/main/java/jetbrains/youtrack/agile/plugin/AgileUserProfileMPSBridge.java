package jetbrains.youtrack.agile.plugin;

import jetbrains.exodus.entitystore.Entity;

public interface AgileUserProfileMPSBridge {
    void setCollapsed(Entity user, Entity agile, boolean collapsed);

    boolean isCollapsed(Entity user, Entity agile);
}
