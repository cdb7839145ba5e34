package jetbrains.youtrack.agile.settings;

import jetbrains.exodus.entitystore.Entity;

/**
 * Wraps swimlane settings entities of one entity type as their REST entity (see SwimlaneSettingsWrappers).
 */
public interface SwimlaneSettingsWrapper {
  String getType();

  SwimlaneSettings wrapSwimlaneSettings(Entity settings);
}
