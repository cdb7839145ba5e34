/*
 * Registers a shared persistent-class instance for the "CardColorCoding" entity type and builds
 * new entities of that type through it. run must register the instance before the static
 * constructor can look it up. isProjectBased always returns false, and getPrototype always throws.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CardColorCodingImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "CardColorCoding";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity result = super._constructor(entityType);
    return result;
  }

  public boolean isProjectBased(final Entity abs) {
    return false;
  }

  public Entity getPrototype(final Entity abs) {
    // A null or removed entity is reported separately, before the abstract-method error.
    if (EntityOperations.equals(abs, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public static Entity constructor() {
    // Looks up the instance that run registered, with a null first argument, and delegates
    // creation to its _constructor.
    return ((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
