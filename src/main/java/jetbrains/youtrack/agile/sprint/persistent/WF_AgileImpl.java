/*
 * Persistent class for the WF_Agile entity type, offering static helpers over an agile entity.
 * getAuthor reads its creator link. getIssueSprints resolves the persistent class instance
 * registered for that entity as Agile, takes its SprintLogic and asks it for the issue's sprints.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class WF_AgileImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WF_Agile";

  public void run() {
    DnqUtils.setPersistentClassInstance(WF_AgileImpl.__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  private static Entity constructor() {
    return ((WF_AgileImpl) DnqUtils.getPersistentClassInstance(null, WF_AgileImpl.__ENTITY_TYPE__))._constructor(WF_AgileImpl.__ENTITY_TYPE__);
  }

  public static Entity getAuthor(final Entity agile) {
    return AssociationSemantics.getToOne(agile, "creator");
  }

  public static Iterable<Entity> getIssueSprints(Entity issue, Entity agile) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getSprintLogic(agile).getIssueSprints(issue);
  }
}
