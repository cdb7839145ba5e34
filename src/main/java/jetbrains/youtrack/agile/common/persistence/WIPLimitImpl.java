/*
 * Describes a work-in-progress limit entity with optional min and max integer properties, linked
 * one-to-one to a column through the column and wipLimit ends. getOrCreateWipLimit calls
 * findOrCreate with "column" as the only queried parameter. That builds a querying creator, which
 * narrows the parent query to limits linked to the given column and links any newly created limit
 * to that column, then runs it against the transient entity store. run() must register the handler
 * before the static constructors can find it.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class WIPLimitImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WIPLimit";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the new limit to the column at construction, setting both ends of the one-to-one link.
   */
  protected Entity _constructor(Entity column, String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    UndirectedAssociationSemantics.setOneToOne(entity, "column", "wipLimit", column);

    return entity;
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    return entity;
  }

  /**
   * Returns null when no minimum is stored; the max accessors behave the same way.
   */
  public Integer getMin(Entity _this_entity) {
    return (Integer) PrimitiveAssociationSemantics.get(_this_entity, "min", null);
  }

  public void setMin(Integer value, Entity _this_entity) {
    PrimitiveAssociationSemantics.set(_this_entity, "min", value, Integer.class);
  }

  public Integer getMax(Entity _this_entity) {
    return (Integer) PrimitiveAssociationSemantics.get(_this_entity, "max", null);
  }

  public void setMax(Integer value, Entity _this_entity) {
    PrimitiveAssociationSemantics.set(_this_entity, "max", value, Integer.class);
  }

  private static Entity constructor(Entity column) {
    return ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(column, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity getOrCreateWipLimit(Entity column) {
    return findOrCreate(column, new String[]{"column"});
  }

  /**
   * Wraps the generic creator so that the column criterion and link are added on top of the
   * parent's query and creation steps.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(final String entityType, final Entity column, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        // The column filter applies only when "column" is among the queried parameters; otherwise
        // the parent's query result is kept as is.
        if (queriedParams.contains("column")) {
          result = QueryOperations.query(result, "WIPLimit", new LinkEqual("column", column));
        }
        return result;
      }

      // Parent creation handling runs first, then the new limit is linked to the column.
      public void created(@NotNull Entity entity) {
        parent.created(entity);
        UndirectedAssociationSemantics.setOneToOne(entity, "column", "wipLimit", column);
      }
    };
  }

  /**
   * queriedParams selects which arguments take part in the lookup before a new limit is created.
   */
  public static Entity findOrCreate(Entity column, final String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, column, BasePersistentClassImpl.buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }
}
