/*
 * Persistent class for per-user swimlane settings stored under a sprint. run registers this
 * instance under the entity type, and the static constructor later fetches that registered
 * instance to build new entities. getOrCreate first calls get to search the sprint's
 * swimlaneSettings for the user. It creates an entry only when none is found, then flushes the
 * session, repeating the whole cycle when the store throws.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityStoreException;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserSwimlaneSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserSwimlaneSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(UserSwimlaneSettingsImpl.__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity user, final Entity sprint, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // The aggregation puts the new entity into the sprint's swimlaneSettings with a back link
    // named sprint, which is the collection get searches.
    AggregationAssociationSemantics.setManyToOne(sprint, "swimlaneSettings", "sprint", entity);

    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  public static Entity constructor(final Entity user, final Entity sprint) {
    // Depends on run having registered an instance for this entity type.
    return ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, UserSwimlaneSettingsImpl.__ENTITY_TYPE__))._constructor(user, sprint, UserSwimlaneSettingsImpl.__ENTITY_TYPE__);
  }

  public static Entity getOrCreate(Entity user, Entity sprint) {
    // With the post-decrement test below, the first attempt is followed by up to ten retries:
    // eleven attempts in all before giving up.
    int tries = 10;

    while (true) {
      try {
        Entity s = get(user, sprint);
        if (EntityOperations.equals(s, null)) {
          s = constructor(user, sprint);
        }
        DnqUtils.getCurrentTransientSession().flush();  // a failed flush is caught below and retried
        return s;
      } catch (EntityStoreException e) {
        if (tries-- > 0) continue;
        // The user's login falls back to "<no user>" when unset; the sprint's versionName has no
        // fallback.
        throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserSwimlaneSettings.Can_not_save_settings_after_10_attempts", new Object[]{PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null)}), e);
      }
    }
  }

  public static Entity get(final Entity user, final Entity sprint) {
    // Yields the first settings entity whose user link equals the given user; getOrCreate treats a
    // null result as not found.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(sprint, "swimlaneSettings"), "UserSwimlaneSettings", new LinkEqual("user", user)));
  }
}
